/*
 * Abstract lookup of change entries already stored in the replication target: subclasses load a
 * document's data entry by instance, store and unid, or its per-user entry with a user id, and
 * release their resources in close.
 */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.replication.ReplicationOptions;

import java.io.Closeable;
import java.io.IOException;

public abstract class ReplicationTargetChangeCursor implements Closeable {

    private ReplicationOptions options;

    /**
     * Keeps the caller's options for subclasses to read through getReplicationOptions.
     */
    public ReplicationTargetChangeCursor(ReplicationOptions options) {
    	this.options = options;
	}

    public ReplicationOptions getReplicationOptions() {
    	return this.options;
    }

    @Override
    public abstract void close() throws IOException;

    public abstract DocumentDataChangeEntry loadDocumentDataEntry(String instId, String storeId, String unid) throws JsonException;
    public abstract DocumentUserChangeEntry loadDocumentUserEntry(String instId, String storeId, String unid, String userId) throws JsonException;
}
