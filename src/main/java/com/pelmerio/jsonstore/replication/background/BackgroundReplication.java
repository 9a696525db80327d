/*
 * Holds a list of replication tasks and drives them through a TaskScheduler. start runs the tasks
 * flagged for start-up, then registers each task that has its own Scheduler; stop unregisters them
 * and runs the tasks flagged for close. The run, pushChanges, pullChanges and pushImmediateChanges
 * entry points wrap tasks as one-off scheduled tasks, sync or async, passing the mode as a
 * parameter. The tasks read back the paused flag and obtain their replication context through
 * createContext, which subclasses must provide. start, stop and restart are synchronized; the task
 * list itself is not guarded.
 */
package com.pelmerio.jsonstore.replication.background;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.tasks.scheduler.ScheduledTask;
import com.pelmerio.commons.tasks.scheduler.TaskScheduler;
import com.pelmerio.commons.tasks.scheduler.impl.ScheduledTaskImpl;
import com.pelmerio.commons.tasks.scheduler.schedulers.Scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackgroundReplication {
	
	/**
	 * Scheduled replication task
	 */
	private final class ReplicationScheduledTask extends ScheduledTaskImpl {
		/**
		 * Registers with the enclosing object's taskScheduler; a null scheduler is used for
		 * one-off executions that should not repeat.
		 */
		protected ReplicationScheduledTask(BackgroundReplicationTask task, Map<String,Object> parameters, Scheduler scheduler) {
			super(taskScheduler,task,parameters,scheduler);
		}
		@Override
		public BackgroundReplicationTask getTask() {
			return (BackgroundReplicationTask)super.getTask();
		}

		/**
		 * These delegate to the wrapped task, so every wrapper around the same task sees one
		 * shared pending flag.
		 */
		public boolean isExecutionPending() {
			return getTask().isExecutionPending();
		}
		public void setExecutionPending(boolean executionPending) {
			getTask().setExecutionPending(executionPending);
		}
		public boolean lockExecutionPending() {
			return getTask().lockExecutionPending();
		}
		
		/**
		 * After a failed run the earliest next date is pushed back by the retry delay; for
		 * example, a minDate t with retryDelayMs 30000 becomes t + 30 s before the scheduler
		 * computes its own date.
		 */
		@Override
		public void computeNextExecutionDate(Date minDate) {
			if(getTask().wasError()) {
				long ms = getTask().getRetryDelayMs();
				if(ms>0) {
					minDate = new Date(minDate.getTime()+ms);
				}
			}
			super.computeNextExecutionDate(minDate);
		}
	}
	

	private boolean started;
	private boolean paused;
	private TaskScheduler taskScheduler;
	private List<BackgroundReplicationTask> tasks = new ArrayList<BackgroundReplicationTask>();
	private List<ScheduledTask> scheduledTasks;
	
	
	public BackgroundReplication() {
		this(null);
	}
	public BackgroundReplication(TaskScheduler taskScheduler) {
		// With no scheduler given, the platform's TaskScheduler service is used.
		this.taskScheduler = taskScheduler!=null ? taskScheduler : (TaskScheduler)Platform.getService(TaskScheduler.class);
	}
	
	public TaskScheduler getTaskScheduler() {
		return taskScheduler;
	}
	
	/**
	 * @return the started
	 */
	public boolean isStarted() {
		return started;
	}
	
	/**
	 * @return the paused
	 */
	public boolean isPaused() {
		return paused;
	}
	
	public boolean isValid() {
		return true;
	}
    
    /**
     * @param paused the paused to set
     */
    public void setPaused(boolean paused) {
    	if(this.paused!=paused) {
    		this.paused = paused;
    	}
    }

    /**
     * The back-reference lets the task check isPaused and obtain its context from this object.
     */
    public void addTask(BackgroundReplicationTask task) {
		tasks.add(task);
		task.setBackgroundReplication(this);
	}
    
    public void removeTask(BackgroundReplicationTask task) {
    	if(tasks.remove(task)) {
    		task.setBackgroundReplication(null);
    	}
    }
    
    /**
     * Detaches every task before clearing, so no task keeps a reference to this object.
     */
    public void removeAllTasks() {
    	for(int i=0;i<tasks.size();i++) {
    		tasks.get(i).setBackgroundReplication(null);
    	}
    	tasks.clear();
    }
    
    /**
     * Callers get a read-only view; changes go through addTask/removeTask.
     */
    public List<BackgroundReplicationTask> getTasks() {
    	return Collections.unmodifiableList(tasks);
    }
	
	//
	// Start/stop
	//
	
	public synchronized void restart() throws JsonException {
		// A stopped instance is simply started; a started one is stopped first so its scheduled
		// tasks are unregistered.
		if(isStarted()) {
			stop();
		}
		start();
	}
	
	public synchronized boolean start() throws JsonException {
		// start is not idempotent, so callers must use restart or stop first.
		if(isStarted()) {
			throw new JsonException(null, "Background replication already started");
		}
		if(!isValid()) {
			return false;
		}
		try {
			// Run the onstart tasks
			runOnStartClose(true);
			
			// Schedule the tasks
			scheduledTasks = new ArrayList<ScheduledTask>();
			TaskScheduler scheduler = getTaskScheduler();
			for(int i=0;i<tasks.size();i++) {
				BackgroundReplicationTask task = tasks.get(i);
				Scheduler s = task.getScheduler();
				// Only tasks with their own Scheduler repeat; the others run only on start/close
				// or when run is called.
				if(s!=null) {
					ReplicationScheduledTask sct = new ReplicationScheduledTask(task, null, s);
					scheduler.scheduleTask(sct);
					scheduledTasks.add(sct);
				}
			}
	    	return true;
	    } finally {
			// Set in finally, so a failure part-way through still leaves the object marked started
			// and stop() must be called before start() succeeds again.
			started = true;
		}
	}
	
	public synchronized void stop() throws JsonException {
		if(isStarted()) {
			try {
				// Remove scheduled tasks
				TaskScheduler scheduler = getTaskScheduler();
				// Unregisters exactly the tasks recorded by start, then runs the on-close tasks
				// asynchronously.
				for(int i=0;i<scheduledTasks.size();i++) {
					ScheduledTask scheduledTask = scheduledTasks.get(i);
					scheduler.removeScheduledTask(scheduledTask);
				}
				
				// Run all onclose tasks
				runOnStartClose(false);
			} finally {
				// Cleared in finally so a failing on-close task does not leave the object marked
				// started.
				started = false;
			}
		}
	}
	
	protected ScheduledTask runOnStartClose(boolean onstart) throws JsonException {
		// While paused, neither on-start nor on-close tasks are launched.
		if(isPaused()) {
			return null;
		}
		for(int i=0;i<tasks.size();i++) {
			BackgroundReplicationTask task = tasks.get(i);
			// The flag selects which phase a task takes part in; a task can be flagged for both.
			if((onstart && task.isOnStart()) || (!onstart && task.isOnClose())) {
				runTaskAsync(task,null);
			}
		}
		return null;
	}
	
	
	/**
	 * Pushes the changes at once for the tasks that require an immediate push. 
	 * @throws JsonException
	 */
	public void pushImmediateChanges() throws JsonException {
		// Does nothing unless started and not paused, unlike run, which ignores both flags.
		if(!isStarted() || isPaused()) {
			return;
		}
		for(int i=0;i<tasks.size();i++) {
			BackgroundReplicationTask task = tasks.get(i);
			if(task.isPushChangesImmediately()) {
				// The mode PUSH makes the task push only, whatever its own push/pull settings.
				Map<String,Object> p = Collections.singletonMap(
									BackgroundReplicationTask.PARAM_MODE, 
									(Object)(BackgroundReplicationTask.Mode.PUSH) );
				runTaskAsync(task,p);
			}
		}
	}
	
	
	
	
	//
	// Run tasks
	//
	

	/**
	 * Runs the different tasks using the default mode. 
	 * @throws JsonException
	 */
	public void run(TaskProgress progress) throws JsonException {
		run(BackgroundReplicationTask.Mode.DEFAULT, progress, false);
	}
	
	/**
	 * Runs the different tasks using the default mode. 
	 * @throws JsonException
	 */
	public void run(TaskProgress progress, boolean sync) throws JsonException {
		run(BackgroundReplicationTask.Mode.DEFAULT, progress, sync);
	}
	
	/**
	 * Forces the pushing of local changes to the server. 
	 * @throws JsonException
	 */
	public void pushChanges(TaskProgress progress) throws JsonException {
		run(BackgroundReplicationTask.Mode.PUSH, progress, false);
	}
	
	/**
	 * Forces the pulling of changes from the server. 
	 * @throws JsonException
	 */
	public void pullChanges(TaskProgress progress) throws JsonException {
		run(BackgroundReplicationTask.Mode.PULL, progress, false);
	}

	/**
	 * Force a replication run. 
	 * @throws JsonException
	 */
	public void run(BackgroundReplicationTask.Mode mode, TaskProgress progress, boolean sync) throws JsonException {
		for(int i=0;i<tasks.size();i++) {
			BackgroundReplicationTask task = tasks.get(i);
			// Each task gets a fresh map; the progress object is passed under the
			// "__task_progress" key.
			Map<String,Object> p = new HashMap<String, Object>();
			if(progress!=null) {
				p.put("__task_progress", progress);
			}
			p.put(BackgroundReplicationTask.PARAM_MODE, mode);
			// In sync mode the tasks execute one after another on the calling thread's request;
			// otherwise they are only handed to the scheduler.
			if(sync) {
				runTaskSync(task,p);
			} else {
				runTaskAsync(task,p);
			}
		}
	}
	
	protected void runTaskSync(BackgroundReplicationTask task, Map<String,Object> p) {
		// A null Scheduler makes this a single execution rather than a recurring one.
		ReplicationScheduledTask sct = new ReplicationScheduledTask(task,p,null);
		taskScheduler.executeTaskSync(sct);
	}

	protected void runTaskAsync(BackgroundReplicationTask task, Map<String,Object> p) {
		ReplicationScheduledTask sct = new ReplicationScheduledTask(task,p,null);
		taskScheduler.executeTask(sct);
	}
	
	/**
	 * Creates the context that is used for the replication.  
	 * <p>
	 * The default implementation throws an exception: subclasses
	 * have to override this method to provide a context.
	 * </p>
	 */
	public BackgroundReplicationTask.Context createContext() throws JsonException {
		// Tasks call this through BackgroundReplicationTask.createContext on every execution, so
		// without an override every run fails here.
		throw new JsonException(null,"Cannot create replication context");
	}
	
	/**
	 * Notification when a task is init.
	 * @param task
	 * @throws JsonException
	 */
	protected void initTask(BackgroundReplicationTask task) throws JsonException {
	}
}
