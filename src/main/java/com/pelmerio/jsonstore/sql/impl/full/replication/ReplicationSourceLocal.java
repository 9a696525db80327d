/*
 * Serves the local database as a replication source: it reports the database's replica id as the
 * source id, creates change cursors over the database, and loads changed documents for sending.
 * Databases for other instances with the same database id are opened on demand through the session
 * and cached by instance id; the cache starts out holding the source database. Loaded documents
 * lose their _calcfields property when their JSON is an object, then are wrapped in a
 * RemoteSourceDocumentLocal.
 */
package com.pelmerio.jsonstore.sql.impl.full.replication;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Base;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.AbstractReplicationSource;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceChangeCursor;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.pelmerio.jsonstore.sql.impl.full.DatabaseImpl;
import com.pelmerio.jsonstore.sql.impl.full.DocumentImpl;
import com.pelmerio.jsonstore.sql.impl.full.StoreImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation for the database is the current database.
 * 
 */
public class ReplicationSourceLocal extends AbstractReplicationSource {

    private DatabaseImpl sourceDb;
    /**
     * Keys are instance ids normalized by StringUtil.nonNull, so a lookup with null and a lookup
     * with its normalized value share one entry.
     */
    private Map<String,DatabaseImpl> allDbs = new HashMap<String,DatabaseImpl>();

    public ReplicationSourceLocal(DatabaseImpl sourceDb) {
        this.sourceDb = sourceDb;
        allDbs.put(sourceDb.getInstanceId(),this.sourceDb);
    }

    @Override
    public String toString() {
        String inst = sourceDb.getInstanceId();
        // The instance id is appended in parentheses only when it is not empty.
        if(StringUtil.isNotEmpty(inst)) {
            return StringUtil.format("{0} ({1})", getDatabase().getId(), inst);
        } else {
            return getDatabase().getId();
        }
    }
    
    public DatabaseImpl getDatabase() {
        return sourceDb;
    }
    
    public DatabaseImpl getDatabase(String instanceName) throws JsonException {
        String in = StringUtil.nonNull(instanceName);
        DatabaseImpl db = allDbs.get(in);
        if(db==null) {
            // The session receives the caller's instanceName as given, while the cache stores the
            // result under the normalized key.
            db = sourceDb.getSession().getDatabase(sourceDb.getId(),instanceName);
            allDbs.put(in, db);
        }
        return db;
    }

    public JsonFactory getJsonFactory() throws JsonException {
        return getDatabase().getSession().getJsonFactory();
    }

    public String getSourceId() throws JsonException {
        return getDatabase().getReplicaId();
    }

    public ReplicationSourceDocument loadDocument(DocumentDataChangeEntry entry)
                    throws JsonException {
        String instanceId = entry.getInstanceId();
        // The entry's instance id picks the database, which may be opened and cached here if it is
        // not yet known.
        StoreImpl store = getDatabase(instanceId).getStore(entry.storeId);
        DocumentImpl doc = store.loadDocument(entry.unid, Base.DOCUMENT_NOREADMARK|Base.DOCUMENT_NOEVENT);
        
        Object json = doc.getJson();
        // Only object JSON is stripped; other JSON values pass through unchanged.
        if(getJsonFactory().isObject(json)) {
            getJsonFactory().removeProperty(json, "_calcfields"); //$NON-NLS-1$
        }
        
        return new RemoteSourceDocumentLocal(doc);
    }

    public ReplicationSourceChangeCursor createChangeCursor(ReplicationOptions options, long startDate, long endDate, String repId) throws JsonException {
        // Each call returns a new cursor that holds a connection once iterated, so the caller must
        // close it.
        return new ReplicationSourceChangeCursorLocal(this, options, startDate, endDate, repId);
    }
}
