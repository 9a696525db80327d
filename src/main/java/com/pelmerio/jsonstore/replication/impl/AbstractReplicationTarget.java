/*
 * Base for replication targets. It provides a no-op close and a null createClones. It chains the
 * three transaction calls into an intermediate commit. It also holds a trace flag and a shared
 * target logger.
 */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.jsonstore.log.JsonStoreLoggers;

import java.io.IOException;

public abstract class AbstractReplicationTarget implements ReplicationTarget {
	public boolean trace;
	
	protected AbstractReplicationTarget() {
	}
	
	@Override
	public void close() throws IOException {
	}

	@Override
	public ReplicationTarget[] createClones(int count) throws JsonException {
		// Subclasses that don't override this hand back null instead of an array of clones.
		return null;
	}

	/**
	 * Calls commitTransaction, endTransaction, startTransaction
	 */
	@Override
	public void commitIntermediate() throws JsonException {
		// Work is committed first, then the transaction is closed and a new one is opened, so the
		// caller keeps writing inside an open transaction.
		commitTransaction();
		endTransaction();
		startTransaction();
	}
	
	public boolean isTrace() {
		return trace;
	}
	@Override
	public void setTrace(boolean trace) {
		this.trace = trace;
	}
	
	protected Logger getLogger() {
		return log;
	}
	
	/**
	 * One static logger is shared by every target instance and returned through getLogger().
	 */
	private static Logger log = JsonStoreLoggers.JSONSTORE_TARGET;  
}
