package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.json.JsonException;

/**
 * Interface implemented by all the database that support replication.
 */
public interface DatabaseReplication {
	
	/**
	 * Returns the replication target object for this database.
	 */
	public ReplicationTarget createReplicationTarget() throws JsonException;
	
	/**
	 * Returns the replication source object for this database.
	 */
	public ReplicationSource createReplicationSource() throws JsonException;
}
