/*
 * A replicator over in-process databases; it hands local factories to BaseReplicator with the
 * target first.
 */
package com.pelmerio.jsonstore.replication;

import com.pelmerio.jsonstore.Database;

/**
 * This replicator uses the Java API.
 * 
 */
public class ReplicatorLocal extends BaseReplicator {
	
	/**
	 * Each Database is wrapped in its own ReplicatorLocalDatabaseFactory.
	 */
	public ReplicatorLocal(Database targetDatabase, Database sourceDatabase) {
		super(new ReplicatorLocalDatabaseFactory(targetDatabase),new ReplicatorLocalDatabaseFactory(sourceDatabase));
	}
	/**
	 * The source may be any ReplicatorFactory, but the target must be a ReplicatorLocalFactory.
	 */
	public ReplicatorLocal(ReplicatorLocalFactory targetFactory, ReplicatorFactory sourceFactory) {
		super(targetFactory,sourceFactory);
	}
}
