/*
 * Applies replicated changes to a local SQLite-backed database, acting as the receiving side of a
 * replication run. The primary database supplies the session used for every transaction call.
 * Other database instances are opened lazily through that same session and cached by instance id,
 * so document writes on them share its transaction. Documents, attachments, deletions and user
 * data are passed straight to the store and SQL helper classes. Clones each get their own cloned
 * session and close it when they are closed.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite.replication;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.extensions.ReplicationEvents;
import com.pelmerio.jsonstore.local.LocalSession;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.AbstractReplicationTarget;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.pelmerio.jsonstore.replication.impl.ReplicationTarget;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetChangeCursor;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetDocument;
import com.pelmerio.jsonstore.replication.impl._AttachmentData;
import com.pelmerio.jsonstore.replication.impl._DocumentData;
import com.pelmerio.jsonstore.sql.impl.sqlite.AttachmentImpl;
import com.pelmerio.jsonstore.sql.impl.sqlite.DatabaseImpl;
import com.pelmerio.jsonstore.sql.impl.sqlite.SessionImpl;
import com.pelmerio.jsonstore.sql.impl.sqlite.StoreImpl;
import com.pelmerio.jsonstore.sql.impl.sqlite._SqlDocumentDelete;
import com.pelmerio.jsonstore.sql.impl.sqlite._SqlReplication;
import com.pelmerio.jsonstore.sql.impl.sqlite._SqlUser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ReplicationTargetLocal extends AbstractReplicationTarget {
	
	private static final String LOCAL_PULL_TYPE = "pull";
	
	/**
	 * True only for clones built by createClones, whose cloned session belongs to this target; the
	 * public two-argument constructor can also set it.
	 */
	private boolean close;		// Whether or not this should close underlying connection
	private DatabaseImpl targetDb;
	private ExtensionRegistry registry;
	/**
	 * Cache of database instances keyed by instance id, seeded with the primary database so
	 * lookups of its own id never reopen it.
	 */
	private Map<String,DatabaseImpl> allDbs = new HashMap<String,DatabaseImpl>();
	
	public ReplicationTargetLocal(DatabaseImpl targetDb) {
		this(targetDb,false);
	}
	public ReplicationTargetLocal(DatabaseImpl targetDb,boolean close) {
		this.close = close;
		this.targetDb = targetDb;
		this.allDbs.put(targetDb.getInstanceId(),targetDb);
		try {
			// The extension registry is only reachable through a local session; in any other case,
			// or if the lookup throws and is logged, registry stays null and findEventHandler
			// returns null.
			if(targetDb.getSession() instanceof LocalSession) {
				LocalSession ls = (LocalSession)targetDb.getSession();
				this.registry = ls.getServer().getExtensionRegistry();
			}
		} catch(JsonException ex) {
			Platform.log(ex);
		}
	}
	
	@Override
	public String toString() {
		return StringUtil.format("Local database {0}", getDatabase().getId());
	}
	
	@Override
	public void close() throws IOException {
		if(close) {
			targetDb.getSession().close();
		}
	}

    public DatabaseImpl getDatabase() {
    	return targetDb;
    }
    public DatabaseImpl getDatabase(String instanceName) throws JsonException {
    	// The cache key is the non-null form of the name, so a null instance name and its non-null
    	// equivalent share one cache entry.
    	String in = StringUtil.nonNull(instanceName);
    	DatabaseImpl db = allDbs.get(in);
    	if(db==null) {
    		// Opening through the primary session keeps the new instance inside the same
    		// transaction that startTransaction and commitTransaction control.
    		db = (DatabaseImpl)targetDb.getSession().getDatabase(targetDb.getId(),instanceName);
    		allDbs.put(in,db);
    	}
    	return db;
    }
	/**
	 * Each clone gets a fresh session opened on the same database id and instance, so clones can
	 * replicate in parallel without sharing transactions.
	 */
	public ReplicationTarget[] createClones(int count) throws JsonException {
		ReplicationTarget[] t = new ReplicationTarget[count];
		for(int i=0; i<count; i++) {
			boolean done = false;
			try {
				SessionImpl session = targetDb.getSession().clone();
				DatabaseImpl db = (DatabaseImpl)session.getDatabase(targetDb.getId(),targetDb.getInstanceId());
				t[i] = createClone(db);
				done = true;
			} catch(Exception ex) {
				// On a failure, every clone already created in the array is closed before the
				// exception is rethrown wrapped, so a partial set never leaks sessions.
				if(!done) {
					for(int j=0; j<count; j++) {
						if(t[j]!=null) {
							StreamUtil.close(t[j]);
						}
					}
				}
				throw new JsonDBException(ex);
			}
		}
		return t;
	}
	protected ReplicationTarget createClone(DatabaseImpl db) {
		return new ReplicationTargetLocal(db,true);
	}
	/**
	 * The transaction methods all act on the primary database session, which also covers the
	 * instances opened by getDatabase(String).
	 */
	public void startTransaction() throws JsonException {
		getDatabase().getSession().startTransaction();
	}
	public void commitTransaction() throws JsonException {
		getDatabase().getSession().commitTransaction();
	}
	public void commitIntermediate() throws JsonException {
		getDatabase().getSession().commitIntermediate();
	}
	public void endTransaction() throws JsonException {
		getDatabase().getSession().endTransaction();
	}
	public void abortTransaction() throws JsonException {
		getDatabase().getSession().abortTransaction();
	}

	public String getReplicationId() throws JsonException {
		return getDatabase().getReplicaId();
	}
	/**
	 * Replication checkpoints are stored under the pull type, keyed by source id and profile, so
	 * each source/profile pair keeps its own date.
	 */
	public long getReplicationDate(String sourceId, String profile) throws JsonException {
		long startDate = _SqlReplication.sqlGetReplicationDate(getDatabase(),LOCAL_PULL_TYPE,sourceId,profile);
		return startDate;
	}
	public void setReplicationDate(String sourceId, String profile, long date) throws JsonException {
		_SqlReplication.sqlSetReplicationDate(getDatabase(),LOCAL_PULL_TYPE,sourceId,profile,date);
	}
	public ReplicationTargetChangeCursor createChangeCursor(ReplicationOptions options) throws JsonException {
		return new LocalChangesCursor(options,getDatabase());
	}
	
	/**
	 * The change entry's instance id and store id select where the new document is created, so one
	 * target can write into several instances.
	 */
	public ReplicationTargetDocument newDocument(ReplicationSourceDocument sourceDocument, DocumentDataChangeEntry entry) throws JsonException {
		StoreImpl store = getDatabase(entry.getInstanceId()).getStore(entry.storeId);
		return new ReplicationTargetDocumentLocal(store.newDocument(entry.unid, false));
	}
	public ReplicationTargetDocument loadDocument(ReplicationSourceDocument sourceDocument, DocumentDataChangeEntry entry) throws JsonException {
		StoreImpl store = getDatabase(entry.getInstanceId()).getStore(entry.storeId);
		return new ReplicationTargetDocumentLocal(store.loadDocument(entry.unid,1));
	}
	public void saveDocument(ReplicationTargetDocument document, _DocumentData data) throws JsonException {
		((ReplicationTargetDocumentLocal)document).getDocument().save(data,4096);
	}
	
	public void deleteDocument(String instId, String storeId, String unid, _DocumentData data) throws JsonException {
		// This special store id means the document's store is not known: every non-local store of
		// the instance that holds the unid gets the deletion data applied.
		if(StringUtil.equals(storeId,"*******")) {
			DatabaseImpl database = getDatabase(instId);
			for(String databaseStoreId:database.getStoreList()) {
				StoreImpl store = database.getStore(databaseStoreId);
				if(!store.isLocalStore() && store.documentExists(unid)) {
					_SqlDocumentDelete.sqlDeleteDocumentData(store,unid,data,0);
				}
			}			
		} else {
			StoreImpl store = getDatabase(instId).getStore(storeId);
			_SqlDocumentDelete.sqlDeleteDocumentData(store, unid, data, 0);
		}
	}
	/**
	 * Unlike deleteDocument, this removes the document by unid without applying any deletion data;
	 * the special store id again spans every non-local store holding the unid.
	 */
	public void eraseDocument(String instId, String storeId, String unid) throws JsonException {
		if(StringUtil.equals(storeId,"*******")) {
			DatabaseImpl database = getDatabase(instId);
			for(String databaseStoreId:database.getStoreList()) {
				StoreImpl store = database.getStore(databaseStoreId);
				if(!store.isLocalStore() && store.documentExists(unid)) {
					_SqlDocumentDelete.sqlDeleteByUnid(store, unid, 2);
				}
			}			
		} else {
			StoreImpl store = getDatabase(instId).getStore(storeId);
			_SqlDocumentDelete.sqlDeleteByUnid(store, unid, 2);
		}
	}
	
	/**
	 * The document must be one returned by newDocument or loadDocument, since it is cast to the
	 * local wrapper to reach the underlying document.
	 */
	public Attachment newDocumentAttachment(ReplicationTargetDocument document, String name, Content content, _AttachmentData data) throws JsonException {
		return ((ReplicationTargetDocumentLocal)document).getDocument().createAttachment(name, content, data);
	}
	/**
	 * The attachment must come from this local implementation; it is cast to AttachmentImpl to
	 * update content and metadata in place.
	 */
	public void updateDocumentAttachment(Attachment attachment, Content content, _AttachmentData data) throws JsonException {
		((AttachmentImpl)attachment).update(content,data);
	}
	public void deleteDocumentAttachment(Attachment attachment) throws JsonException {
		((AttachmentImpl)attachment).deleteAttachment();
	}
	/**
	 * A null or empty store array clears the whole primary database; otherwise only the named
	 * stores are cleared, each with the same cutoff date.
	 */
	public void eraseAllDocuments(String[] stores, long beforeDate) throws JsonException {
		if(stores==null || stores.length==0) {
			getDatabase().deleteAllDocuments(514, beforeDate);
		} else {
			for(int i=0; i<stores.length; i++) {
				getDatabase().getStore(stores[i]).deleteAllDocuments(514, beforeDate);
			}
		}
	}
	/**
	 * User changes are always written to the primary target database, not to an instance picked
	 * from the entry.
	 */
	public void updateUserData(DocumentUserChangeEntry entry) throws JsonException {
		_SqlUser.updateUserChangeEntry(targetDb, entry);
	}
	/**
	 * Event handlers are looked up by database id and store id in the extension registry.
	 */
	public ReplicationEvents findEventHandler(String storeId) throws JsonException {
		if(registry!=null) {
			return registry.getSynchronizationEvents(targetDb.getId(),storeId);
		}
		return null;
	}
}
