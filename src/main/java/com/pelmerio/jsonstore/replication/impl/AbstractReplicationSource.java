/*
 * Base for replication sources: close does nothing and a public trace flag is kept for subclasses.
 */
package com.pelmerio.jsonstore.replication.impl;

import java.io.IOException;

public abstract class AbstractReplicationSource implements ReplicationSource {
	public boolean trace;
	
	protected AbstractReplicationSource() {
	}
	
	@Override
	public void close() throws IOException {
	}

	public boolean isTrace() {
		return trace;
	}
	@Override
	public void setTrace(boolean trace) {
		this.trace = trace;
	}
}
