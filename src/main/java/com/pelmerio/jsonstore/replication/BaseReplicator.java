/*
 * Runs a pull or a push by building a replication engine from two factories, one for each side.
 * pull uses the configured target factory as the engine's target and the source factory as its
 * source, and push swaps the two. findEngine picks the local or the HTTP engine from the class of
 * whichever factory ends up as the target. Each run receives the state holder given to
 * initStateInfo, which stays null until that method is called. The trace flag is replaced by the
 * logger's trace level once getLogger returns a logger.
 */
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.http.ReplicationSourceHttpClient;
import com.pelmerio.jsonstore.replication.impl.DatabaseReplication;
import com.pelmerio.jsonstore.replication.impl.ReplicationEngine;
import com.pelmerio.jsonstore.replication.impl.ReplicationEngineHttp;
import com.pelmerio.jsonstore.replication.impl.ReplicationEngineLocal;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.replication.impl.ReplicationTarget;

public abstract class BaseReplicator implements Replicator {

	public static final boolean DEFAULT_TRACE = false;
	/**
	 * Copied into each instance by the constructor; setMultithreadThreshold changes it for that
	 * instance only.
	 */
	public static final int MULTITHREADS_THRESHOLD=100;
	
	
	/**
	 * Supplies the replication source for one side; findEngine chooses the engine from which
	 * implementation of this interface a side uses.
	 */
	public static interface ReplicatorFactory {
		public abstract ReplicationSource createReplicationSource() throws JsonException;
		public void setProperty(String propName, Object value);
	}
	
	/**
	 * Local side that can also build a target, which selects ReplicationEngineLocal when it is the
	 * target; setProperty ignores every property.
	 */
	public static abstract class ReplicatorLocalFactory implements ReplicatorFactory {
		public abstract ReplicationTarget createReplicationTarget() throws JsonException; 
		public void setProperty(String propName, Object value) {}
	}

	/**
	 * Remote side that creates an HTTP client source for a database name and instance name; as a
	 * target it selects ReplicationEngineHttp, and setProperty ignores every property.
	 */
	public static class ReplicatorHttpFactory implements ReplicatorFactory {
		public static final int CURRENT_BINARY_STREAM_VERSION = 1;
		public static final int MIN_BINARY_STREAM_VERSION = 1;
		
		private HttpClient httpClient;
		private String sourceDb;
		private String instanceName;
		public ReplicatorHttpFactory(HttpClient httpClient, String sourceDb, String instanceName) {
			this.httpClient = httpClient;
			this.sourceDb = sourceDb;
			this.instanceName = instanceName;
		}

		public HttpClient getHttpClient() {
			return httpClient;
		}
		public String getSourceDb() {
			return sourceDb;
		}
		public String getInstanceName() {
			return instanceName;
		}

		@Override
		public ReplicationSource createReplicationSource() throws JsonException {
			return new ReplicationSourceHttpClient(getHttpClient(), getSourceDb(), getInstanceName());
		}
		@Override
		public void setProperty(String propName, Object value) {
		}
	}
	
	/**
	 * Both create methods accept only a database that implements DatabaseReplication and throw
	 * JsonDBException naming the database for any other.
	 */
	public static class ReplicatorLocalDatabaseFactory extends ReplicatorLocalFactory {
		private Database database;
		public ReplicatorLocalDatabaseFactory(Database database) {
			this.database = database;
		}
		/**
		 * Both create methods read the database through this getter, so a subclass that overrides
		 * it changes the database they use.
		 */
		public Database getDatabase() throws JsonException {
			return database;
		}
		public ReplicationSource createReplicationSource() throws JsonException {
			Database database = getDatabase();
			if(database instanceof DatabaseReplication) {
				return ((DatabaseReplication)database).createReplicationSource();
			} else {
				throw new JsonDBException(null, "Source database cannot be replicated locally, {0}", database);
			}
		}
		public ReplicationTarget createReplicationTarget() throws JsonException {
			Database database = getDatabase();
			if(database instanceof DatabaseReplication) {
				return ((DatabaseReplication)database).createReplicationTarget();
			} else {
				throw new JsonDBException(null, "Target database cannot be replicated locally, {0}", database);
			}
		}
	}

	/**
	 * The two factories keep their roles as configured; only pull and push decide which one acts
	 * as the engine's target.
	 */
	private ReplicatorFactory targetFactory;
	private ReplicatorFactory sourceFactory;
	private StateHolder stateInfo;
	private boolean trace = DEFAULT_TRACE;
	/**
	 * Defaults to 0 because the constructor never sets it.
	 */
	private int threadCount;
	private int multithreadThreshold;

	public BaseReplicator(ReplicatorFactory targetFactory, ReplicatorFactory sourceFactory) {
		this.targetFactory = targetFactory;
		this.sourceFactory = sourceFactory;
	
		this.multithreadThreshold = MULTITHREADS_THRESHOLD;
	}

	public ReplicatorFactory getTargetFactory() {
		return targetFactory;
	}
	public ReplicatorFactory getSourceFactory() {
		return sourceFactory;
	}

	/**
	 * Trace can be overriden by a log level
	 */
	@Override
	public boolean isTrace() {
		// With a logger, the logger's trace level decides the result and setTrace has no effect;
		// the base getLogger returns null, so only a subclass that supplies a logger makes this
		// switch.
		Logger log = getLogger();
		if(log==null) {
			return trace;
		} else {
			return log.isTraceEnabled(); 
		}
	}
	/**
	 * Trace can be overriden by a log level
	 */
	@Override
	public void setTrace(boolean trace) {
		this.trace = trace;
	}
	
	public int getThreadCount() {
		return threadCount;
	}
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int getMultithreadThreshold() {
		return multithreadThreshold;
	}
	public void setMultithreadThreshold(int multithreadThreshold) { 
		this.multithreadThreshold = multithreadThreshold;
	}

	@Override
	public void initStateInfo(StateHolder savedInfo) throws JsonException {
		this.stateInfo=savedInfo;
	}

	/**
	 * Hooks for subclasses: no logger here, and both wrap methods return their argument unchanged.
	 */
	public Logger getLogger() {
		return null;
	}
	public ReplicationSource wrapSource(ReplicationSource source) throws JsonException {
		return source;
	}
	public ReplicationTarget wrapTarget(ReplicationTarget target) throws JsonException {
		return target;
	}

	@Override
	public ReplicationResult pull(ReplicationOptions options) throws JsonException {
		// Pull: the configured target factory is the engine's target, so its class selects the
		// engine.
		ReplicationEngine engine = findEngine(getTargetFactory(),getSourceFactory(),options);
		return engine.runReplication(ReplicationEngine.Phase.PULL,stateInfo);
	}

	@Override
	public ReplicationResult push(ReplicationOptions options) throws JsonException {
		// Push: the roles are swapped, so the configured source factory becomes the engine's
		// target and its class selects the engine.
		ReplicationEngine engine = findEngine(getSourceFactory(),getTargetFactory(),options);
		return engine.runReplication(ReplicationEngine.Phase.PUSH,stateInfo);
	}

	/**
	 * Example: a push whose source factory is a ReplicatorHttpFactory yields
	 * ReplicationEngineHttp. Any other factory class throws JsonDBException, and a null factory
	 * fails both instanceof tests and ends in a NullPointerException from getClass().
	 */
	protected ReplicationEngine findEngine(ReplicatorFactory targetFactory, ReplicatorFactory sourceFactory, ReplicationOptions options) throws JsonException {
		if(targetFactory instanceof ReplicatorLocalFactory) {
			return new ReplicationEngineLocal(this, (ReplicatorLocalFactory)targetFactory, sourceFactory, options);
		} else if(targetFactory instanceof ReplicatorHttpFactory) {
			return new ReplicationEngineHttp(this, (ReplicatorHttpFactory)targetFactory, sourceFactory, options);
		} else {
			throw new JsonDBException(null, "Cannot instanciate a replication engine with a target factory of class {0}", targetFactory.getClass());
		}
	}
}
