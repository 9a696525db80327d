package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Database;

/**
 * This replicator uses Java APIs for the target side operations, and performs
 * JSON queries using HTTP.
 * <p>
 * You can therefore replicate a local database from a remote server using HTTP.
 * </p>
 * 
 */
public class ReplicatorLocalDatabaseFromHttp extends ReplicatorLocalFromHttp {
	
	/**
	 * Failure to read the instance id falls back to null rather than aborting construction.
	 */
	private static String instance(Database targetDatabase) {
		try {
			return targetDatabase.getInstance().getId();
		} catch (JsonException e) {
			return null;
		}
	}
	
	public ReplicatorLocalDatabaseFromHttp(ReplicatorLocalDatabaseFactory targetFactory, ReplicatorHttpFactory sourceFactory) {
		super(targetFactory,sourceFactory);
	}
	public ReplicatorLocalDatabaseFromHttp(Database targetDatabase, HttpClient httpClient, String sourceDb) {
		// The remote source is addressed with the same instance id as the local target database.
		super(new ReplicatorLocalDatabaseFactory(targetDatabase),
			  new ReplicatorHttpFactory(httpClient,sourceDb,instance(targetDatabase)));
	}
}
