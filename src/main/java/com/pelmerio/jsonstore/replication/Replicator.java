package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.json.JsonException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Replicator interface.
 * 
 */
public interface Replicator {
	
	/**
	 * Operation codes returned for each replicated entry; they line up with the ReplicationResult
	 * counters.
	 */
	public static final int OP_NOOP = 0;
	public static final int OP_CREATED = 1;
	public static final int OP_DELETED = 2;
	public static final int OP_UPDATED = 3;
	public static final int OP_CONFLICT = 4;
	public static final int OP_UNREACHABLE = 5;
	
	/**
	 * Serializable holder for a mutable state map filled by initStateInfo; the map values should
	 * be serializable too.
	 */
	public static class StateHolder implements Serializable {
		private Map<String,Object> state = new HashMap<String,Object>();
		public StateHolder() {
		}
		public Map<String, Object> getState() {
			return state;
		}
	}

	/**
	 * Trace is enabled.
	 * @return trace enabled?
	 */
	boolean isTrace();

	/**
	 * Turn on/off tracing.
	 * @param trace trace enabled 
	 */
	void setTrace(boolean trace);
	
	/**
	 * Replicate the replicator target from its source. Items that may have changed in the source database
	 * are pulled back into the target.
	 * @param options options are used to perform replication
	 * @return the results of the replication run
	 * @exception throws a JsonException in case of error
	 */
	ReplicationResult pull(ReplicationOptions options) throws JsonException;
	
	/**
	 * Replicate the replicator source to its target. Items that were updated or deleted in the source database
	 * are pushed to the target.
	 * @param options options are used to perform replication
	 * @return the results of the replication run
	 * @exception throws a JsonException in case of error
	 */
	ReplicationResult push(ReplicationOptions options) throws JsonException;
	
	/**
	 * Initialize the state information of the replicator.
	 * @param state holder receiving the state information
	 * @exception throws a JsonException in case of error
	 */
	void initStateInfo(StateHolder state) throws JsonException;
}
