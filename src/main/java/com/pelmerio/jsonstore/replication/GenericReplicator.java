/*
 * Replicator with an optional logger. When that logger has debug enabled, sources and targets are
 * wrapped in logging wrappers, and the base class's isTrace follows the logger's trace level.
 */
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.jsonstore.replication.impl.LoggingReplicationSourceWrapper;
import com.pelmerio.jsonstore.replication.impl.LoggingReplicationTargetWrapper;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.replication.impl.ReplicationTarget;

public class GenericReplicator extends BaseReplicator {

	private Logger logger;
	public GenericReplicator(ReplicatorFactory targetFactory, ReplicatorFactory sourceFactory, Logger logger) {
		super(targetFactory,sourceFactory);
		this.logger = logger;
	}

	@Override
	public ReplicationSource wrapSource(ReplicationSource source) throws JsonException {
		Logger log = getLogger();
		// The debug level is read on every wrap call, so raising or lowering it changes how later
		// sources and targets are wrapped.
		if(log!=null && log.isDebugEnabled()) {
			return new LoggingReplicationSourceWrapper(source, getLogger());
		} else {
			return source;
		}
	}
	@Override
	public ReplicationTarget wrapTarget(ReplicationTarget target) throws JsonException {
		Logger log = getLogger();
		if(log!=null && log.isDebugEnabled()) {
			return new LoggingReplicationTargetWrapper(target, getLogger());
		} else {
			return target;
		}
	}

	@Override
	public Logger getLogger() {
		// With no logger this falls back to the base method, which returns null, so no wrapping
		// happens and isTrace uses the stored flag.
		return logger!=null ? logger : super.getLogger();
	}
}
