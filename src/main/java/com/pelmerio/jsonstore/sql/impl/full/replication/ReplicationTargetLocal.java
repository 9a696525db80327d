/*
 * Adapts a local SQL-backed DatabaseImpl as a replication target, so the replicator can write
 * documents, attachments, deletions and replication dates into it. Writes are routed by instance
 * id through a per-target cache of DatabaseImpl objects, each opened from the target database's
 * session. For parallel replication, createClones gives each clone a cloned session that the clone
 * closes in close. Save failures are sorted into skipping one document or cancelling the whole
 * replication. Event handlers come from the server's extension registry when the session is a
 * LocalSession.
 */
package com.pelmerio.jsonstore.sql.impl.full.replication;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Base;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.extensions.ReplicationEvents;
import com.pelmerio.jsonstore.local.LocalSession;
import com.pelmerio.jsonstore.log.JsonStoreLoggers;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.AbstractReplicationTarget;
import com.pelmerio.jsonstore.replication.impl.CancelReplicationException;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.pelmerio.jsonstore.replication.impl.ReplicationTarget;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetChangeCursor;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetDocument;
import com.pelmerio.jsonstore.replication.impl.SkipDocumentException;
import com.pelmerio.jsonstore.replication.impl._AttachmentData;
import com.pelmerio.jsonstore.replication.impl._DocumentData;
import com.pelmerio.jsonstore.sql.impl.full.AttachmentImpl;
import com.pelmerio.jsonstore.sql.impl.full.DatabaseImpl;
import com.pelmerio.jsonstore.sql.impl.full.DocumentImpl;
import com.pelmerio.jsonstore.sql.impl.full.SessionImpl;
import com.pelmerio.jsonstore.sql.impl.full.StoreImpl;
import com.pelmerio.jsonstore.sql.impl.full._SqlDocumentDelete;
import com.pelmerio.jsonstore.sql.impl.full._SqlReplication;
import com.pelmerio.jsonstore.sql.impl.full._SqlUser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ReplicationTargetLocal extends AbstractReplicationTarget {

	/**
	 * Replication dates are always stored under this direction key, whichever way the data flowed.
	 */
	private static final String LOCAL_PULL_TYPE = "pull";
	
	/**
	 * The logger may be null, so saveDocument checks it before writing debug lines.
	 */
	private static Logger log = JsonStoreLoggers.JSONSTORE_TARGET_JDBC;
	
	
	private DatabaseImpl targetDb;
	/**
	 * Cache of databases by instance id, seeded with the target's own instance;
	 * getDatabase(String) fills it lazily, so each instance is opened once per target.
	 */
	private Map<String,DatabaseImpl> allDbs = new HashMap<String,DatabaseImpl>();
	/**
	 * True only when this target owns its session, as clones do; close then closes that session.
	 */
	private boolean close;
	/**
	 * Stays null when the session is not a LocalSession or reading it failed, and findEventHandler
	 * then returns null.
	 */
	private ExtensionRegistry registry;
	
	public ReplicationTargetLocal(DatabaseImpl targetDb) {
		this(targetDb, false);
	}
	public ReplicationTargetLocal(DatabaseImpl targetDb, boolean close) {
		this.close = close;
		this.targetDb = targetDb;
		this.allDbs.put(targetDb.getInstanceId(), targetDb);
		// A failure to read the session is logged, not thrown, so construction still succeeds and
		// leaves the registry null.
		try {
			SessionImpl s = targetDb.getSession();
			if(s instanceof LocalSession) {
				LocalSession ls = (LocalSession)s;
				this.registry = ls.getServer().getExtensionRegistry();
			}
		} catch (JsonException ex) {
			Platform.log(ex);
		}
	}
	
    @Override
	public String toString() {
		return StringUtil.format("Local database {0}",this.getDatabase().getId());
	}

    @Override
    public void close() throws IOException {
		// Targets built with the one-argument constructor share a session they don't own and leave
		// it open.
		if(close) {
			targetDb.getSession().close();
		}
    }

	public DatabaseImpl getDatabase() {
		return targetDb;
	}

	public DatabaseImpl getDatabase(String instanceName) throws JsonException {
		// The key goes through StringUtil.nonNull, so a null name and its non-null form share one
		// cache slot; on a miss, the database with the target's id and that instance is opened
		// through the target session and cached.
		String instance = StringUtil.nonNull(instanceName);
		DatabaseImpl db = allDbs.get(instance);
		if (db == null) {
			db = targetDb.getSession().getDatabase(
					targetDb.getId(), instanceName);
			allDbs.put(instance, db);
		}
		return db;
	}
	
	/**
	 * Builds count independent targets, each on a clone of the target session pointing to the same
	 * database id and instance. If any step fails, the clones already built are closed, which
	 * closes their cloned sessions, and the error is rethrown wrapped in JsonDBException.
	 */
	@Override
	public ReplicationTarget[] createClones(int count) throws JsonException {
		ReplicationTarget[] clones = new ReplicationTarget[count];
		for(int i=0; i<count; i++) {
			try {
				// Create the database
				SessionImpl session = targetDb.getSession().clone();
				DatabaseImpl db = session.getDatabase(targetDb.getId(), targetDb.getInstanceId());
				clones[i] =  createClone(db);
			} catch (Exception ex) {
				for(int j=0; j<count; j++) {
					if(clones[j]!=null) {
						StreamUtil.close(clones[j]);
					}
				}
				throw new JsonDBException(ex);
			}
		}
		return clones;
	}
	
	/**
	 * Subclasses may override this to return their own target type; the true flag makes the clone
	 * close its session.
	 */
	protected ReplicationTarget createClone(DatabaseImpl db) {
		return new ReplicationTargetLocal(db, true);
	}
	
	//////////////////////////////////////////////////////////////////////////	
	// Session
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public void startTransaction() throws JsonException {
		// All transaction calls are delegated to the session of the target database.
		getDatabase().getSession().startTransaction();
	}

	@Override
	public void commitTransaction() throws JsonException {
		getDatabase().getSession().commitTransaction();
	}

	@Override
	public void commitIntermediate() throws JsonException {
		getDatabase().getSession().commitIntermediate();
	}

	@Override
	public void endTransaction() throws JsonException {
    	getDatabase().getSession().endTransaction();
	}

	@Override
	public void abortTransaction() throws JsonException {
		getDatabase().getSession().abortTransaction();
	}

	
	//////////////////////////////////////////////////////////////////////////	
	// Replication state
	//////////////////////////////////////////////////////////////////////////

	@Override
	public String getReplicationId() throws JsonException {
		DatabaseImpl db = getDatabase();
		return db.getReplicaId();
	}

	@Override
	public long getReplicationDate(String sourceId, String profile) throws JsonException {
		// Local replication always use the pull direction
		long startDate = _SqlReplication.sqlGetReplicationDate(getDatabase(), LOCAL_PULL_TYPE, sourceId, profile);
		return startDate;
	}

	@Override
	public void setReplicationDate(String sourceId, String profile, long date) throws JsonException {
		// Local replication always use the pull direction
		_SqlReplication.sqlSetReplicationDate(getDatabase(), LOCAL_PULL_TYPE, sourceId, profile, date);
	}

	
	//////////////////////////////////////////////////////////////////////////	
	// Changes
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public ReplicationTargetChangeCursor createChangeCursor(ReplicationOptions options) throws JsonException {
		// The cursor is given only the target database, not the other cached instances.
		return new LocalChangesCursor(options,getDatabase());
	}
	
	
	//////////////////////////////////////////////////////////////////////////	
	// Documents
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public ReplicationTargetDocument newDocument(ReplicationSourceDocument sourceDocument, DocumentDataChangeEntry entry) throws JsonException {
		// The entry's instance id picks the database and its storeId picks the store in which the
		// new document is created.
		StoreImpl store = getDatabase(entry.getInstanceId()).getStore(entry.storeId);
		return new ReplicationTargetDocumentLocal(store.newDocument(entry.unid,false));
	}

	@Override
	public ReplicationTargetDocument loadDocument(ReplicationSourceDocument sourceDocument, DocumentDataChangeEntry entry) throws JsonException {
		StoreImpl store = getDatabase(entry.getInstanceId()).getStore(entry.storeId);
		// The returned wrapper is what saveDocument and newDocumentAttachment later cast back to
		// reach the DocumentImpl.
		return new ReplicationTargetDocumentLocal(store.loadDocument(entry.unid,Base.DOCUMENT_NOREADMARK));
	}

	@Override
	public void saveDocument(ReplicationTargetDocument document, _DocumentData data) throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: saveDocument({1}, {2})",getClass().getSimpleName(),document, data);
		}

		// The document must come from newDocument or loadDocument of this class; any other
		// ReplicationTargetDocument fails this cast.
		ReplicationTargetDocumentLocal localDoc = (ReplicationTargetDocumentLocal)document;
		
		DocumentImpl docImpl = localDoc.getDocument();
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: docImpl is {1}",getClass().getSimpleName(),docImpl);
		}
		
		try {
			docImpl.save(data, Base.SAVE_FORCEMETA);
		} catch(CancelReplicationException e) {
			throw e;
		} catch(Throwable e) {
			// Walks to the innermost cause so the check below sees the root error, however deeply
			// it is wrapped.
			Throwable cause = e;
			while(cause.getCause()!=null) {
				cause = cause.getCause();
			}
			// Only an IOException whose message contains this text marks the document as
			// skippable, wrapped in JsonException. Every other failure, including an Error,
			// cancels the replication with the document's UNID in the message.
			if(cause instanceof IOException && StringUtil.toString(cause.getMessage()).contains("Bind message length")) {
				throw new JsonException(new SkipDocumentException(cause));
			} else {
				throw new CancelReplicationException(e, "Encountered exception saving document with UNID \"{0}\"", docImpl.getUnid());
			}
		}
	}

	@Override
	public void deleteDocument(String instId, String storeId, String unid, _DocumentData data) throws JsonException {
		// When storeId equals this marker, the document is deleted from every non-local store of
		// the instance that holds its UNID, and stores without it are skipped; any other store id
		// is used directly, with no existence check.
		if(StringUtil.equals(storeId,"*******")) {
			DatabaseImpl database = getDatabase(instId);
			for(String databaseStoreId: database.getStoreList()) {
				StoreImpl store = database.getStore(databaseStoreId);
				if(!store.isLocalStore()) {
					if(store.documentExists(unid)) {
						_SqlDocumentDelete.sqlDeleteDocumentData(store,unid, data, 0);
					}
				}
			}
		} else {
			StoreImpl store = getDatabase(instId).getStore(storeId);				
			_SqlDocumentDelete.sqlDeleteDocumentData(store,unid, data, 0);
		}
	}

	@Override
	public void eraseDocument(String instId, String storeId, String unid) throws JsonException {
		// Same store routing as deleteDocument, but rows are removed with Base.DELETE_ERASE
		// instead of recording deletion data.
		if(StringUtil.equals(storeId,"*******")) {
			DatabaseImpl database = getDatabase(instId);
			for(String databaseStoreId: database.getStoreList()) {
				StoreImpl store = database.getStore(databaseStoreId);
				if(!store.isLocalStore()) {
					if(store.documentExists(unid)) {
						_SqlDocumentDelete.sqlDeleteByUnid(store,unid, Base.DELETE_ERASE);				
					}
				}
			}
		} else {
			StoreImpl store = getDatabase(instId).getStore(storeId);				
			_SqlDocumentDelete.sqlDeleteByUnid(store,unid, Base.DELETE_ERASE);				
		}
	}
	
	
	//////////////////////////////////////////////////////////////////////////	
	// Attachment
	//////////////////////////////////////////////////////////////////////////	
	
	@Override
	public Attachment newDocumentAttachment(ReplicationTargetDocument document, String name, Content content, _AttachmentData data) throws JsonException {
		// The attachment is created on the wrapped DocumentImpl, so the document must come from
		// newDocument or loadDocument here.
		return ((ReplicationTargetDocumentLocal)document).getDocument().createAttachment(name, content, data);
	}

	@Override
	public void updateDocumentAttachment(Attachment attachment, Content content, _AttachmentData data) throws JsonException {
		((AttachmentImpl)attachment).update(content, data);
	}

	@Override
	public void deleteDocumentAttachment(Attachment attachment) throws JsonException {
		((AttachmentImpl)attachment).deleteAttachment();
	}


	//////////////////////////////////////////////////////////////////////////	
	// General
	//////////////////////////////////////////////////////////////////////////	

	@Override
	public void eraseAllDocuments(String[] stores, long before) throws JsonException {
		// A null or empty array clears the whole target database; otherwise only the named stores
		// are cleared, so {"a","b"} clears stores a and b. Both paths pass the same flag value 514
		// and the before cutoff, and named stores are looked up on the target instance only.
		if(stores==null || stores.length<=0) {
			getDatabase().deleteAllDocuments(514, before);
		} else {
			for(int i=0; i<stores.length; i++) {
				StoreImpl store = getDatabase().getStore(stores[i]);
				store.deleteAllDocuments(514, before);
			}
		}
	}
	
	
	@Override
	public void updateUserData(DocumentUserChangeEntry entry) throws JsonException {
		// User data is written to the target database itself, not to an instance chosen from the
		// entry.
		_SqlUser.updateUserChangeEntry(targetDb, entry);
	}
	
	
	//////////////////////////////////////////////////////////////////////////	
	// Events
	//////////////////////////////////////////////////////////////////////////

	@Override
	public ReplicationEvents findEventHandler(String storeId) throws JsonException {
		// Handlers are looked up by the target database id together with the store id.
		if(registry!=null) {
			return registry.getSynchronizationEvents(targetDb.getId(), storeId);
		}
		return null;
	}
	
}
