/*
 * Runs replication for one database, either once per named instance or once for the default
 * instance when none is set. Bean setters configure the local and remote database, the profile and
 * push/pull defaults. replicationRuns turns the requested mode and these settings into
 * ReplicationRun objects that the base class executes in turn. emptyDatabases resets the same set
 * of instances on a local server. In the community edition, any configured instances are dropped,
 * so both paths fall back to the default instance.
 */
package com.pelmerio.jsonstore.replication.background;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.iterators.ArrayIterable;
import com.pelmerio.commons.iterators.IteratorWrapper;
import com.pelmerio.commons.iterators.SingleValueIterator;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.Lic;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.ReplicationProfile;

import java.util.Iterator;

/**
 * Background replication task.
 * <p>
 * It replicates a database, either for a set of instances or for the
 * default instance.
 * </p>
 */
public class BackgroundInstanceReplicationTask extends BackgroundReplicationTask {

	/**
	 * Builds a short label such as "db [a,b,c]" for logs; with no instances only the database name
	 * is returned.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(database);
		if(instances!=null) {
			b.append(" [");
			int i=0;
			for(String in: instances) {
				// The check runs before appending, so at most 17 names (i = 0..16) are written,
				// with no marker that more were cut off.
				if(i>16) {
					break;
				}
				if(i>0) {
					b.append(',');
				}
				b.append(in);
				i++;
			}
			b.append("]");
		}
		return b.toString();
	}
	
	private String database;
	/**
	 * Null means the default instance, which is represented by an empty instance name.
	 */
	private Iterable<String> instances;
	private String remoteDatabase;
	private ReplicationProfile profile;
	private boolean push = true;
	private boolean pull = true;
	
	
	/**
	 * @return the database
	 */
	public String getDatabase() {
		return database;
	}
	/**
	 * @param database the database to set
	 */
	public void setDatabase(String database) {
		this.database = database;
	}
	/**
	 * @return the instances
	 */
	public Iterable<String> getInstances() {
		return instances;
	}
	/**
	 * @param instances the instances to set
	 */
	public void setInstances(Iterable<String> instances) {
		this.instances = instances;
	}
	/**
	 * A null or empty array is stored as null rather than as an empty iterable, so the task later
	 * falls back to the default instance instead of running nothing.
	 */
	public void setInstances(String[] instances) {
		if(StringArray.isNotEmpty(instances)) {
			this.instances = new ArrayIterable<String>(instances);
		} else {
			this.instances = null;
		}
	}
	/**
	 * @return the remoteDatabase
	 */
	public String getRemoteDatabase() {
		return remoteDatabase;
	}
	/**
	 * @param remoteDatabase the remoteDatabase to set
	 */
	public void setRemoteDatabase(String remoteDatabase) {
		this.remoteDatabase = remoteDatabase;
	}
	/**
	 * @return the profile
	 */
	public ReplicationProfile getProfile() {
		return profile;
	}
	/**
	 * @param profile the profile to set
	 */
	public void setProfile(ReplicationProfile profile) {
		this.profile = profile;
	}
	/**
	 * @return the push
	 */
	public boolean isPush() {
		return push;
	}
	/**
	 * @param push the push to set
	 */
	public void setPush(boolean push) {
		this.push = push;
	}
	/**
	 * @return the pull
	 */
	public boolean isPull() {
		return pull;
	}
	/**
	 * @param pull the pull to set
	 */
	public void setPull(boolean pull) {
		this.pull = pull;
	}
	
	@Override
	public void emptyDatabases(LocalJsonDBServer server) throws JsonException {
		Iterable<String> instances = this.getInstances();
		// Instances are discarded here, not in the setter, so switching edition does not lose the
		// configured list.
		if(Lic.isCommunityEdition() && instances!=null) {
			Platform.log("Instances are not available with the community edition");
			instances = null;
		}
		if(instances!=null) {
			for(String instance: instances) {
				emptyDatabase(server,instance);
			}
		} else {
			emptyDatabase(server,"");
		}
	}
	
	/**
	 * Opens a system session for the instance and closes it in finally even when resetDatabase
	 * throws.
	 */
	protected void emptyDatabase(LocalJsonDBServer server, String instance) throws JsonException {
		Session jsonSession = server.createSystemSession(instance);
		try {
			Platform.log("Remove all documents from the JSON database {0}, instance={1}",getDatabase(),instance);
			jsonSession.resetDatabase(getDatabase());
		} finally {
			StreamUtil.close(jsonSession);
		}
	}

	@Override
	protected Iterator<ReplicationRun> replicationRuns(Context context, Mode mode, TaskProgress progress) throws JsonException {
		ReplicationOptions options = new ReplicationOptions(getProfile()); 
		initOptions(options,context,progress);
		
		Iterable<String> instances = this.getInstances();
		if(Lic.isCommunityEdition() && instances!=null) {
			Platform.log("Instances are not available with the community edition");
			instances = null;
		}
		
		// Explicit modes override the push/pull flags; only DEFAULT reads them. For example, mode
		// PULL with push=true gives _push=false and _pull=true.
		boolean _push = (mode==Mode.DEFAULT && push) || mode==Mode.PUSH || mode==Mode.PUSHPULL;
		boolean _pull = (mode==Mode.DEFAULT && pull) || mode==Mode.PULL || mode==Mode.PUSHPULL;
		// One run per instance name, produced from the instance iterator; every run shares the
		// same options object built above.
		if(instances!=null) {
			return new IteratorWrapper<ReplicationRun>(instances.iterator()) {
				@Override
				protected ReplicationRun wrap(Object o) {
					return new ReplicationRun(database, (String)o, remoteDatabase, options, _pull, _push);
				}
			};
		} else {
			// Exactly one run, using the empty instance name for the default instance.
			return new SingleValueIterator<ReplicationRun>( new ReplicationRun(database, "", remoteDatabase, options, _pull, _push) );
		}
	}
}
