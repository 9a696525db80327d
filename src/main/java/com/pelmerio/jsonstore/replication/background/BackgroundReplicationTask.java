/*
 * Base for scheduled replication tasks: execute reads the mode, obtains a Context from the owning
 * BackgroundReplication and calls run. run initializes the task on its first call, checks the
 * server's availability when needed, then executes each ReplicationRun from the subclass's
 * replicationRuns, summing pushed and pulled counts. A ReplicationRun builds a Replicator through
 * the Context, restores its saved state and pushes then pulls. A push or pull failure sets
 * checkAvailability, which ends the current loop and makes the next execution check availability
 * again. wasError records an unavailable server and is read by the scheduler wrapper to delay the
 * next attempt.
 */
package com.pelmerio.jsonstore.replication.background;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.sysinfo.SystemInformation;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.tasks.scheduler.schedulers.Scheduler;
import com.pelmerio.commons.util.AbstractException;
import com.pelmerio.commons.util.DateTimePeriod;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.commons.util.profiler.ProfilerAggregator;
import com.pelmerio.jsonstore.JsonDBAccessException;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.replication.ReplicationChanges;
import com.pelmerio.jsonstore.replication.ReplicationInformation;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.ReplicationResult;
import com.pelmerio.jsonstore.replication.Replicator;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base class for the background replication tasks.
 * <p>
 * A task triggers one or more replication runs.
 * </p>
 */
public abstract class BackgroundReplicationTask extends Task<Void> {

	public static final String profilerReplicationTask = "Replication.Task";
	
	public enum Mode {
		DEFAULT, PUSH, PULL, PUSHPULL
	};	
	
	public static final String PARAM_MODE = "mode";

	/**
	 * Replication context.
	 * Factory for the replicators used by the tasks.
	 */
	public static abstract class Context implements Closeable {
		/**
		 * Read once when the context is created; may be null, so callers check before recording
		 * successes or errors.
		 */
		ReplicationInformation info = (ReplicationInformation)SystemInformation.get().getEntry(ReplicationInformation.class);
		
		public Context() {
		}
		@Override
		public void close() throws IOException {
		}
		public TaskProgress getDefaultTaskProgress() throws JsonException {
			return null;
		}
		/**
		 * Builds the replicator for one local database and instance against the named remote
		 * database.
		 */
		public abstract Replicator createReplicator(String db, String instance, String remote) throws JsonException;
		public void notifyReplicationChanges(ReplicationChanges r) throws JsonException {
		}
		/**
		 * The default reports the server as always available; subclasses can probe it.
		 */
		public boolean isAvailable() throws JsonException {
			return true;
		}
	};
	
	
	private BackgroundReplication backgroundReplication;
	private boolean onStart;
	private boolean onClose;
	private boolean pushChangesImmediately;
	private long retryDelayMs;
	private Scheduler scheduler;
	private int commitThreshold;
	private boolean checkAvailability;
	/**
	 * True while the server is known to be unavailable; set and cleared only in run.
	 */
	private boolean wasError;
	/**
	 * -1 marks a task that has not been initialized; initTask sets it to 0.
	 */
	private int count;
	/**
	 * Set for the whole of execute so lockExecutionPending can refuse a second concurrent claim.
	 */
	private boolean executionPending;

	/**
	 * Keyed by profile name and instance; keeps each replicator's state holder across executions.
	 */
	private Map<String,Object> saveInfos = new HashMap<String,Object>();
	
	public BackgroundReplicationTask() {
		count = -1;
	}
	
	public BackgroundReplication getBackgroundReplication() {
		return backgroundReplication;
	}
	public void setBackgroundReplication(BackgroundReplication backgroundReplication) {
		this.backgroundReplication = backgroundReplication;
	}
	
	/**
	 * @return the onStart
	 */
	public boolean isOnStart() {
		return onStart;
	}
	/**
	 * @param onStart the onStart to set
	 */
	public void setOnStart(boolean onStart) {
		this.onStart = onStart;
	}
	/**
	 * @return the onClose
	 */
	public boolean isOnClose() {
		return onClose;
	}
	/**
	 * @param onClose the onClose to set
	 */
	public void setOnClose(boolean onClose) {
		this.onClose = onClose;
	}
	
	/**
	 * @return the pushChangesImmediately
	 */
	public boolean isPushChangesImmediately() {
		return pushChangesImmediately;
	}

	/**
	 * @param pushChangesImmediately the pushChangesImmediately to set
	 */
	public void setPushChangesImmediately(boolean pushChangesImmediately) {
		this.pushChangesImmediately = pushChangesImmediately;
	}

	/**
	 * @return the scheduler
	 */
	public Scheduler getScheduler() {
		return scheduler;
	}
	/**
	 * @param scheduler the scheduler to set
	 */
	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}
	
	/**
	 * @return the retryDelayMs
	 */
	public long getRetryDelayMs() {
		return retryDelayMs;
	}
	/**
	 * @param retryDelayMs the retryDelayMs to set
	 */
	public void setRetryDelayMs(long retryDelayMs) {
		this.retryDelayMs = retryDelayMs;
	}
	
	/**
	 * @return the commitThreshold
	 */
	public int getCommitThreshold() {
		return commitThreshold;
	}
	/**
	 * @param commitThreshold the commitThreshold to set
	 */
	public void setCommitThreshold(int commitThreshold) {
		this.commitThreshold = commitThreshold;
	}

	
	public boolean isExecutionPending() {
		return executionPending;
	}
	public void setExecutionPending(boolean executionPending) {
		this.executionPending = executionPending;
	}

	/**
	 * Atomic test-and-set: returns true only to the caller that changed the flag from false to
	 * true.
	 */
	public synchronized boolean lockExecutionPending() {
		if(!executionPending) {
			executionPending = true;
			return true;
		}
		return false;
	}
	
	@Override
	public Void execute(TaskExecutorContext context) throws TaskException {
		// Set before the pause check and cleared in finally, so the flag is reset even when
		// execute returns early or throws.
		executionPending = true;
		try {
			// A paused owner turns the execution into a no-op that still counts as successful.
			if(getBackgroundReplication()!=null && getBackgroundReplication().isPaused()) {
				return null;
			}
			try {
				// Executions that pass no mode parameter, such as scheduled ones, use DEFAULT.
				Mode mode = (Mode)context.getParameters().get(PARAM_MODE);
				if(mode==null){
					mode = Mode.DEFAULT;
				}
				TaskProgress progress = context.getTaskProgress();
				// A new context is created on every execution and closed in finally after the run.
				Context repContext = createContext();
				
				try {
					run(repContext,mode,progress);
				} finally {
					StreamUtil.close(repContext);
				}
			} catch(JsonException ex) {
				// JSON errors are wrapped so the task framework sees a TaskException.
				throw new TaskException(ex);
			}
			
			return null;
		} finally {
			executionPending = false;
		}
	}
	
	/**
	 * Create the replication context
	 * @return
	 * @throws JsonException
	 */
	protected Context createContext() throws JsonException {
		// Without an owning BackgroundReplication there is no factory, so execution fails.
		if(getBackgroundReplication()!=null) {
			return getBackgroundReplication().createContext();
		}
		throw new JsonDBAccessException(null, "Missing a replication context factory");
	}
	/**
	 * @return the wasError
	 */
	public boolean wasError() {
		return wasError;
	}
	
	/**
	 * Remove all documents in a JSON database.
	 * <p>The default implementation does nothing.</p>
	 * @param server
	 * @throws JsonException
	 */
	public void emptyDatabases(LocalJsonDBServer server) throws JsonException {
		// Do nothing....
	}

	/**
	 * Runs the background task.
	 * @throws JsonException
	 */
	protected void run(Context context,Mode mode,TaskProgress progress) throws JsonException {
		// Totals for this execution, summed over all runs.
		ReplicationChanges r = new ReplicationChanges(0,0);
		try {
			// Initialize the task on its first run
			if(count<0) {
				// First execution only. An init failure is logged and does not stop the run.
				try {
					initTask(context,mode);
				} catch(JsonException ex) {
					Platform.log(ex);
				}
				// Check the availability
				checkAvailability = true;
			}
			
			// Check if the task could run if not try again the next time
			if(checkAvailability) {
				// Runs on the first execution and after any push or pull failure; otherwise it is
				// skipped.
				boolean avail = context.isAvailable();
				if(!avail) {
					// Logs only on the transition to unavailable, so repeated failures do not
					// flood the log.
					if(!wasError) {
						long delay = getRetryDelayMs();
						if(delay>0) {
							Platform.log("Error while checking the synchronization server {0}, now waiting {1} before retrying",context.toString(),DateTimePeriod.formatPeriod(getRetryDelayMs()));
						} else {
							Platform.log("Error while checking the synchronization server {0}",context.toString());
						}
					}
					wasError = true;
					// wasError stays true, so the next scheduled date is delayed by the retry
					// delay.
					return;
				}
				// Ok, restart
				if(wasError) {
					Platform.log("Synchronization server {0} became available.",context.toString());
				}
				// Availability is not checked again until a run fails.
				wasError = false;
				checkAvailability = false;
			}
			
			
			Iterator<ReplicationRun> it = replicationRuns(context,mode,progress);
			// A failing run sets checkAvailability, which stops the remaining runs of this
			// execution.
			while(it.hasNext() && !checkAvailability) {
				ReplicationRun replicationTask = it.next();
				ReplicationChanges c = replicationTask._run( context );
				// Update the report
				r.setPulled( r.getPulled()+c.getPulled() );
				r.setPushed( r.getPushed()+c.getPushed() );
				// Cancellation stops all further runs; the partial totals are still sent in
				// finally.
				if(c.isCancelled()) {
					r.setCancelled(true);
					return;
				}
				// Record the success in the replication information
				if(context.info!=null) {
					// Each run's changes are stamped with the totals' timestamp, so all runs of
					// one execution share the same time.
					c.setTimestamp(r.getTimestamp());
					context.info.addReplicationSuccess(replicationTask.toString(), c);
				}
			}
		
			if(progress!=null) {
				progress.notify(r);
			}
		} finally {
			// Called in finally, so the context is notified even on the unavailable and cancelled
			// paths, possibly with zero counts.
			context.notifyReplicationChanges(r);
		}
	}
	
	protected void initTask(Context context,Mode mode) throws JsonException {
		// Marks the task as initialized so later executions skip this step.
		this.count = 0;
		if(getBackgroundReplication()!=null) {
			getBackgroundReplication().initTask(this);
		}
	}
	
	/**
	 * Returns a set of replication runs.
	 * @param context
	 * @param mode
	 * @return
	 * @throws JsonException
	 */
	protected abstract Iterator<ReplicationRun> replicationRuns(Context context,Mode mode,TaskProgress progress) throws JsonException;
	
	protected void initOptions(ReplicationOptions options, Context context, TaskProgress progress) throws JsonException {
		// An explicit progress wins; otherwise the context's default is used, which may be null.
		if(progress==null) {
			progress = context.getDefaultTaskProgress();
		}
		options.setReplicationProgress(progress);
		options.setCommitThreshold(getCommitThreshold());
	}

	
	/**
	 * Definition of a replication run.
	 * A task may trigger several database replication runs. 
	 */
	public class ReplicationRun {
		
		@Override
		public String toString() {
			return getDatabaseLabel();
		}
		
		private String database;
		private String instanceName;
		private String remoteDatabase;
		private ReplicationOptions options;
		private boolean push;
		private boolean pull;
		
		public ReplicationRun() {
		}
		public ReplicationRun( String database, String instanceName, String remoteDatabase, ReplicationOptions options, boolean pull, boolean push) {
			this.database = database;
			this.instanceName = instanceName;
			this.remoteDatabase = remoteDatabase;
			this.options = options;
			this.pull = pull;
			this.push = push;
		}

		/**
		 * Returns the enclosing task's map, so every run of the task shares it.
		 */
		public Map<String,Object> getSaveInfoByInstance() {
			return saveInfos;
		}
		
		/**
		 * Execution method that is called by the replication task.
		 * @return the changes done by the replication
		 * @throws JsonException
		 */
		public ReplicationChanges _run(Context context) throws JsonException {
			if(Profiler.isEnabled()) {
				// The profiler block is named by database, or "database-instance" when an instance
				// is set.
				String param = StringUtil.isEmpty(this.instanceName)
				               ? this.database
				               : StringUtil.format("{0}-{1}", this.database, this.instanceName);
				ProfilerAggregator agg = Profiler.startProfileBlock(profilerReplicationTask,param);
				long ts = Profiler.getCurrentTime();
				try {
					return __run(context);
				} finally {
					Profiler.endProfileBlock(agg, ts);
				}
			} else {
				return __run(context);
			}
		}
		protected ReplicationChanges __run(Context context) throws JsonException {
			ReplicationChanges r = new ReplicationChanges(0,0);
			TaskProgress progress = this.options.getReplicationProgress();
			
			String dblabel = getDatabaseLabel(); 
			// An empty remote name means the remote database has the same name as the local one.
			String remoteDB = StringUtil.isEmpty(this.remoteDatabase) ? this.database : this.remoteDatabase;
			Replicator replicator = context.createReplicator(this.database, this.instanceName, remoteDB);
			// For example, profile "p" and instance "a" give the key "p@a", so each
			// profile/instance pair keeps its own state.
			String infoKey = this.options.getProfileName()+"@"+this.instanceName;
			Replicator.StateHolder si = (Replicator.StateHolder)saveInfos.get(infoKey);
			if(si==null) {
				si = new Replicator.StateHolder();
				saveInfos.put(infoKey, si);
			}
			replicator.initStateInfo(si);

			// Push
			if(this.push){
				// The profile's purge setting is forced off for the push and restored in finally,
				// even on cancel or error.
				boolean purgeOldDocuments = this.options.getProfile().isPurgeOldDocuments();
				try {
		        	// Override the purge option
		        	this.options.getProfile().setPurgeOldDocuments(false);
		        	
					if(progress!=null) {
						progress.init("Replication", "Pushing changes, database "+dblabel);
					}
					ReplicationResult pushResult = replicator.push(this.options);
					r.setPushed(pushResult.getChangeCount());
					if( pushResult.isCancelled() ) {
						progress.error("Replication cancelled");
						r.setCancelled(true);
						return r; // Return at once
					}
				}
				catch( Exception ex ) {
					// A push failure skips the pull and sets checkAvailability, which ends the
					// task's loop of runs.
					checkAvailability = true; 
					String msg = StringUtil.format("Replication pushing error, database {0}",getDatabaseLabel());
					Platform.log(ex,msg);
					if(context.info!=null) {
						context.info.addReplicationError(getDatabaseLabel(),"Pushing changes");
					}
					if(progress!=null) {
						progress.error(msg+'\n'+AbstractException.getStackedMessages(ex));
					}
					return r; // Return at once
				}
		        finally {
		        	// The profile object is shared through the options by every run of the task,
		        	// so the original value must be put back.
		        	this.options.getProfile().setPurgeOldDocuments(purgeOldDocuments);
		        }
			}
			
			// Pull
			if(this.pull){
				try {
					if(progress!=null) {
						progress.init("Replication", "Pulling changes, database "+dblabel);
					}
					ReplicationResult pullResult = replicator.pull(this.options);
					r.setPulled(pullResult.getChangeCount());
					if( pullResult.isCancelled() ) {
						progress.error("Replication cancelled");
						r.setCancelled(true);
						return r; // Return at once
					}
				}
				catch( Exception ex ) {
					// Same handling as a push failure; the pushed count already set in r is kept.
					checkAvailability = true; 
					String msg = StringUtil.format("Replication pulling error {0}",getDatabaseLabel());
					Platform.log(ex, msg);
					if(context.info!=null) {
						context.info.addReplicationError(getDatabaseLabel(), "Pulling changes");
					}
					if(progress!=null) {
						progress.error(msg+'\n'+AbstractException.getStackedMessages(ex));
					}
					return r; // Return at once
				}
			}
			
			return r;
		}
		
		/**
		 * Returns a label for this replication (database + instance).
		 * @return
		 */
		protected String getDatabaseLabel() {
			// Gives "db[inst]" for a named instance and the plain database name otherwise.
			if(StringUtil.isNotEmpty(instanceName)) {
				return StringUtil.format("{0}[{1}]",database,instanceName);
			}
			return database;
		}
	}
}
