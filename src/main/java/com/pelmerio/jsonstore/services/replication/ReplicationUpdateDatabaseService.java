/*
 * Handles a pushed replication: the inherited update service hands the POST body and the source id
 * to createReplicator, and this class points the resulting replicator at its own database.
 */
package com.pelmerio.jsonstore.services.replication;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.replication.BaseReplicator;
import com.pelmerio.jsonstore.replication.ReplicatorLocal;
import com.pelmerio.jsonstore.replication.Replicator;
import com.pelmerio.jsonstore.replication.http.service.ReplicatorHttpPostFactory;

import java.io.InputStream;

/**
 * Applies a pushed change feed (the POST body) to a local database.
 */
public class ReplicationUpdateDatabaseService extends ReplicationUpdateService {

	private Database database;

	public ReplicationUpdateDatabaseService(Database database) {
		this.database = database;
	}

	@Override
	protected Replicator createReplicator(String sourceId, InputStream is) throws JsonException {
		// The HTTP side reads the pushed feed from the body stream for the given source id, and
		// the local database factory supplies the target it is applied to.
		return new ReplicatorLocal(new BaseReplicator.ReplicatorLocalDatabaseFactory(database), new ReplicatorHttpPostFactory(sourceId, is));
	}
}
