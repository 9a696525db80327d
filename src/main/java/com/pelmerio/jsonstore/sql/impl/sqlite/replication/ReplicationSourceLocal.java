/*
 * Exposes a local database as a replication source. It loads the documents named by change entries
 * and creates change cursors over a date window. Databases for other instances of the same
 * database id are opened through the session on demand and cached in allDbs. The constructor seeds
 * that cache with the source database under its own instance id.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite.replication;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.AbstractReplicationSource;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceChangeCursor;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.pelmerio.jsonstore.sql.impl.sqlite.DatabaseImpl;
import com.pelmerio.jsonstore.sql.impl.sqlite.DocumentImpl;
import com.pelmerio.jsonstore.sql.impl.sqlite.StoreImpl;

import java.util.HashMap;
import java.util.Map;

public class ReplicationSourceLocal extends AbstractReplicationSource {

	private DatabaseImpl sourceDb;
	private Map<String,DatabaseImpl> allDbs;
	
	public ReplicationSourceLocal(DatabaseImpl sourceDb) {
    	this.allDbs = new HashMap<String, DatabaseImpl>();
    	this.sourceDb = sourceDb;
		// The seed uses getInstanceId() as is, while lookups use StringUtil.nonNull of the
		// requested name.
		this.allDbs.put(sourceDb.getInstanceId(), this.sourceDb);
    }
    
	@Override
	public String toString() {
		// Formats as "dbId (instance)" when an instance id is present, otherwise as just the
		// database id.
		String inst = sourceDb.getInstanceId();
		if(StringUtil.isNotEmpty(inst)) {
			return StringUtil.format("{0} ({1})",getDatabase().getId(),inst);
		}
		return getDatabase().getId();
	}
    
    public DatabaseImpl getDatabase() {
    	return sourceDb;
    }
    
    /**
     * On a cache miss the session opens the database with the original instanceName, and the
     * result is stored under the normalized key, so repeated calls return the same object.
     */
    public DatabaseImpl getDatabase(String instanceName) throws JsonException {
    	String instanceKey = StringUtil.nonNull(instanceName);
    	DatabaseImpl db = allDbs.get(instanceKey);
    	if(db==null) {
    		db = sourceDb.getSession().getDatabase(sourceDb.getId(),instanceName);
    		allDbs.put(instanceKey,db);
    	}
    	return db;
    }
    
    public JsonFactory getJsonFactory() throws JsonException {
	    return getDatabase().getSession().getJsonFactory();
	}
	
    public String getSourceId() throws JsonException {
    	// The local replica id serves as the source id.
    	return getDatabase().getReplicaId();
    }
    
    /**
     * Loads the document from the entry's instance and store, then removes the _calcfields
     * property from the JSON when it is an object; non-object JSON is left as is.
     */
    public ReplicationSourceDocument loadDocument(DocumentDataChangeEntry entry) throws JsonException {
	    String instanceId = entry.getInstanceId();
	    StoreImpl store = getDatabase(instanceId).getStore(entry.storeId);
	    DocumentImpl doc = store.loadDocument(entry.unid, 17);
	    Object json = doc.getJson();
	    if(getJsonFactory().isObject(json)) {
	    	getJsonFactory().removeProperty(json, "_calcfields");
	    }
	    return new RemoteSourceDocumentLocal(doc);
    }	
	
	/**
	 * Passing this lets the cursor reach the source database through getDatabase().
	 */
	public ReplicationSourceChangeCursor createChangeCursor(ReplicationOptions options, long startDate, long endDate, String repId) throws JsonException {
		return new ReplicationSourceChangeCursorLocal(this, options, startDate, endDate, repId);
	}
}
