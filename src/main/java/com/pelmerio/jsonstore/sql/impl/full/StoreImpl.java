/*
 * Gives one store of a SQL-backed JSON database its document, index, tagging and per-user social
 * operations. It pairs the store definition (_store) with the owning DatabaseImpl, which supplies
 * the session, the user context and the event hooks. Most calls take a unid that may instead be
 * written "id:<n>". unidToId spots that form, and the method then either hands the whole call to
 * the database's by-id variant or turns the number back into a unid before running the SQL helper.
 * Deletes run in a fixed order: permission check, query event, SQL change, then the post event and
 * the session change mark only when rows were removed. Each store also keeps its own map of named
 * SQL statement strings.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.Query;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.UUIDGenerator;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.IdList;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.callback.BinaryStore;
import com.pelmerio.jsonstore.callback.DocumentHandler;
import com.pelmerio.jsonstore.local.LocalStore;
import com.pelmerio.jsonstore.meta._Index;
import com.pelmerio.jsonstore.meta._Store;
import com.pelmerio.jsonstore.query.DocumentQueryContext;
import com.pelmerio.jsonstore.query.SqlQueryParser;

import java.util.HashMap;
import java.util.Set;

public class StoreImpl implements LocalStore {
	
	/**
	 * Owning database, reached for the session, user context, instance id, permission checks and
	 * events.
	 */
	DatabaseImpl database;
	/**
	 * Store definition; its flags and index map back most of the simple getters below.
	 */
	_Store _store;
	
	@Override
	public SessionImpl getSession() {
		return database.getSession();
	}
	
	@Override
	public DatabaseImpl getDatabase() {
		return database;		
	}
	@Override
	public String getId() {
		return _store.getId();
	}

	public String getLabel() {
		return _store.getLabel();
	}
	/**
	 * Full-text search counts as on only when both the store definition and the database enable
	 * it.
	 */
	public boolean isFtSearchEnabled() throws JsonException{
		if(_store.isFtSearchEnabled() && getDatabase().isFtSearchEnabled()) {
			return true;
		} else {
			return false;
		}
	}
	public boolean isTaggingEnabled() throws JsonException {
		return _store.isTaggingEnabled();
	}
	public boolean isReadMarkEnabled() throws JsonException {
		return _store.isReadMarkEnabled();
	}
	public boolean isLocalStore() throws JsonException {
		return _store.isLocalStore();
	}
	public int deleteDocument(String unid) throws JsonException {
		return deleteDocument(unid,0);
	}
	/**
	 * The "id:<n>" form is passed whole to the database, so none of the steps below run for it.
	 * For a plain unid, a count of 0 fires no post event and marks no session change.
	 */
	public int deleteDocument(String unid, int options) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			return getDatabase().deleteDocumentById(id,options);
		}
		
		getDatabase().checkDeleteDocument();
		getDatabase().queryDeleteDocument(this, unid, 0);
		
		int count = _SqlDocumentDelete.sqlDeleteByUnid(this, unid, options);
		if(count>0) {
			getDatabase().postDeleteDocument(this, unid, 0);
			getSession().markChanges();
		}
		return count;
	}
	public int deleteAllDocuments() throws JsonException {
		return deleteAllDocuments(0);
	}
	public int deleteAllDocuments(int options) throws JsonException {
		return deleteAllDocuments(options,0);
	}
	/**
	 * Both events get a null unid here, which tells them the whole store is affected rather than
	 * one document; before is passed straight to the SQL delete.
	 */
	public int deleteAllDocuments(int options, long before) throws JsonException {
		getDatabase().checkDeleteDocument();
		getDatabase().queryDeleteDocument(this, null, 0);
		
		int count = _SqlDocumentDelete.sqlDeleteStore(this, options, before);
		if(count>0) {
			getDatabase().postDeleteDocument(this, null, 0);
			getSession().markChanges();
		}
		return count;
	}
	
	/**
	 * The id form asks the database by number; a plain unid is checked by SQL in this store.
	 */
	public boolean documentExists(String unid) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			return getDatabase().documentExistsById(id);
		}
		return _SqlDocumentRead.sqlDocumentExistsUnid(this,unid);
	}
	/**
	 * An unknown index name throws from getIndex instead of returning false.
	 */
	public boolean documentExistsByIndex(String indexName, Object key) throws JsonException {
		IndexImpl index = getIndex(indexName);
		if(index.openCursor().key(key).findOne()!=null) {
			return true;
		}
		return false;
	}
	/**
	 * Only a unid is accepted because the id form is refused outright with an exception.
	 */
	public boolean documentDeleted(String unid) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			throw new JsonException(null, "Cannot check a deleted document by doc id. Must be unid.");
		}
		return _SqlDocumentRead.sqlDocumentDeletedUnid(this,unid);
	}

	public int documentCount() throws JsonException {
		return _SqlDocumentRead.sqlStoreDocumentCount(this);
	}
	public IdList getDocuments() throws JsonException {
		return _SqlDocumentRead.sqlDocuments(this);
	}

	/**
	 * The child lookup is keyed by unid, so the "id:<n>" form is first turned back into its unid;
	 * getChildren and getSyncSlaves do the same.
	 */
	public int childrenCount(String unid) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			unid = _SqlDocumentRead.sqlDocumentUNID(this, id, false);
		}
		return _SqlDocumentRead.sqlChildrenDocumentCount(this,unid);		
	}
	public IdList getChildren(String unid) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			unid = _SqlDocumentRead.sqlDocumentUNID(this, id, false);
		}
		return _SqlDocumentRead.sqlChildrenDocuments(this,unid);		
	}
	public IdList getSyncSlaves(String unid) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			unid = _SqlDocumentRead.sqlDocumentUNID(this, id, false);
		}
		return _SqlDocumentRead.sqlSyncSlaveDocuments(this,unid);		
	}

	@Override
	public DocumentImpl newDocument() throws JsonException {
		return newDocument(null);
	}
	@Override
	public DocumentImpl newDocument(String unid) throws JsonException {
		return newDocument(unid, true);
	}

	
	@Override
	public DocumentImpl loadDocument(String unid) throws JsonException {
		return loadDocument(unid,0);
	}
	/**
	 * With DOCUMENT_NOEVENT neither load event fires. Otherwise the query event fires before the
	 * read, and the post event fires only for a found document. For a missing row DOCUMENT_CREATE
	 * wins over DOCUMENT_NULL, and with neither an exception is thrown.
	 */
	@Override
	public DocumentImpl loadDocument(String unid, int options) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			return getDatabase().loadDocumentById(id, options);
		}
		
		if((options & DOCUMENT_NOEVENT) == 0) {
			getDatabase().queryLoadDocument(this, unid);
		}

		// readOne closes the result set after the first row, so no cursor stays open.
		DocumentImpl doc = _SqlDocumentRead.sqlIterateDocuments(this,unid,options).readOne();

		if(doc==null) {
			if((options&DOCUMENT_CREATE)!=0) {
				// This goes through newDocument(unid), so the create check and new-document events
				// run even when DOCUMENT_NOEVENT is set.
				return newDocument(unid);
			} else if((options&DOCUMENT_NULL)!=0) {
				return null;
			} else {
				throw new JsonDBException(null, JsonDBException.Type.DocumentDoesNotExist, "Document with unid {0} does not exist, {1}", unid, toString());
			}
		}
		
		if((options & DOCUMENT_NOEVENT) == 0) {
			getDatabase().postLoadDocument(doc);
		}
		
		return doc;
	}
	@Override
	public DocumentImpl loadDocumentByIndex(String indexName, Object key) throws JsonException {
		return loadDocumentByIndex(indexName, key, 0);
	}
	@Override
	public DocumentImpl loadDocumentByIndex(String indexName, Object key, int options) throws JsonException {
		IndexImpl index = getIndex(indexName);
		CursorEntryImpl e = index.openCursor().key(key).findOne();
		if(e!=null) {
			return e.loadDocument(options);
		}
		throw new JsonDBException(null, "Document from index {0} with key {1} cannot be loaded, {2}", indexName, key, toString());
	}

	public void loadDocument(String unid, DocumentHandler handler) throws JsonException {
		loadDocument(unid,0,handler);
	}
	/**
	 * With a null handler the unid path loads nothing at all, while the id form is still passed to
	 * the database together with the null handler.
	 */
	public void loadDocument(String unid, int options, DocumentHandler handler) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			getDatabase().loadDocumentById(id, options, handler);
		} else {
			if(handler!=null) {
				// With DOCUMENT_NULL the handler can receive null for a missing document.
				DocumentImpl doc = loadDocument(unid, options);
				handler.handle(doc);
			}			
		}
	}
	
	public void loadDocumentByIndex(String indexName, Object key, DocumentHandler handler) throws JsonException {
		loadDocumentByIndex(indexName,key,0,handler);
	}
	public void loadDocumentByIndex(String indexName, Object key, int options, DocumentHandler handler) throws JsonException {
		if(handler!=null) {
			DocumentImpl doc = loadDocumentByIndex(indexName, key, options);
			handler.handle(doc);
		}
	}

	
	public void findDocuments(DocumentHandler handler) throws JsonException {
		findDocuments(handler,null,0);
	}
	public void findDocuments(DocumentHandler handler, int options) throws JsonException {
		findDocuments(handler,null,options);
	}
	public void findDocuments(DocumentHandler handler, String query) throws JsonException {
		findDocuments(handler,query,0);
	}
	/**
	 * A null or empty query means no filter, and the query is parsed once before the loop. Each
	 * row goes through the iterator's lock and read-mark steps before the query is tested, so rows
	 * the query rejects are still affected. A handler returning false stops the loop, and the
	 * finally block closes the iterator on break, end or exception.
	 */
	public void findDocuments(DocumentHandler handler, String query, int options) throws JsonException {
		Query queryObject = parseQuery(query);
		_DocumentIterator it = _SqlDocumentRead.sqlIterateDocuments(this,options);
		try {
			while(it.next()) {
				DocumentImpl doc = it.getDocument();
				
				// Check the query first
				if(queryObject!=null) {
					if(!queryObject.evaluateBoolean(new DocumentQueryContext(doc), doc.getJson())) {
						continue;
					}
				}
				
				if(!handler.handle(doc)) {
					break;
				}
			}
		} finally {
			StreamUtil.close(it);
		}
	}
	
	public Object getTags(int maxTags, boolean sortByName) throws JsonException{
		return _SqlTags.sqlReadTags(this, maxTags, sortByName);
	}

	public void clearSocialDataCache(String unid) throws JsonException {
	}
	
	/**
	 * The social calls from here on are keyed by unid, so an "id:<n>" argument is first converted
	 * back to its unid.
	 */
	public boolean isShared(String unid, String userName) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			unid = _SqlDocumentRead.sqlDocumentUNID(this, id, false);
		}
		return _SqlUser.sqlIsShared(this, unid, userName);
	}
	public void share(String unid, boolean share, String userName) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			unid = _SqlDocumentRead.sqlDocumentUNID(this, id, false);
		}
		_SqlUser.sqlShare(this, unid, share, userName);
	}
	public int getShareCount(String unid) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			unid = _SqlDocumentRead.sqlDocumentUNID(this, id, false);
		}
		return _SqlUser.sqlGetShareCount(this, unid);
	}
	
	public int getRate(String unid, String userName) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			unid = _SqlDocumentRead.sqlDocumentUNID(this, id, false);
		}
		return _SqlUser.sqlGetRate(this, unid, userName);
	}
	public void rate(String unid, int rate, String userName) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			unid = _SqlDocumentRead.sqlDocumentUNID(this, id, false);
		}
		_SqlUser.sqlRate(this, unid, rate, userName);
	}
	public double getRateAvg(String unid) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			unid = _SqlDocumentRead.sqlDocumentUNID(this, id, false);
		}
		return _SqlUser.sqlGetRateAvg(this, unid);
	}
	public double getRateSum(String unid) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			unid = _SqlDocumentRead.sqlDocumentUNID(this, id, false);
		}
		return _SqlUser.sqlGetRateSum(this, unid);
	}
	
	public boolean isRead(String unid, String userName) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			unid = _SqlDocumentRead.sqlDocumentUNID(this, id, false);
		}
		return _SqlUser.sqlIsRead(this, unid, userName);
	}
	public void markRead(String unid, boolean read, String userName) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			unid = _SqlDocumentRead.sqlDocumentUNID(this, id, false);
		}
		_SqlUser.sqlMarkRead(this, unid, read,userName);
	}
	public int getReadCount(String unid) throws JsonException {
		int id = unidToId(unid);
		if(id>0) {
			unid = _SqlDocumentRead.sqlDocumentUNID(this, id, false);
		}
		return _SqlUser.sqlGetReadCount(this, unid);
	}
	
	
	@Override
	public CursorImpl openCursor() throws JsonException {
		// Each call makes a fresh cursor over this store; nothing is shared between cursors.
		CursorImpl c = new CursorImpl(this);
		return c;
	}

	public boolean indexExists(String name) throws JsonException {
		return _store.getIndexesMap().containsKey(name);
	}
	/**
	 * Names come back in whatever order the index map's key set yields.
	 */
	public String[] getIndexList() throws JsonException {
		Set<String> keys = _store.getIndexesMap().keySet();
		String[] names = new String[keys.size()];
		int i=0;
		for(String name: keys) {
			names[i++] = name;
		}
		return names;
	}

	@Override
	public IndexImpl getIndex(String name) throws JsonException {
		// A new IndexImpl wraps the definition on every call; a name missing from the map throws.
		_Index indexDef = _store.getIndexesMap().get(name);
		if(indexDef!=null) {
			return new IndexImpl(this, indexDef);			
		}
		throw new JsonDBException(null, "Unknown index {0} in store {1}", name,toString());
	}
	
	/**
	 * Package-private, so stores are only built inside this package with their database and
	 * definition.
	 */
	StoreImpl(DatabaseImpl database, _Store _store) {
		this.database = database;
		this._store = _store;
	}
	
	public _Store getStoreDef() {
		return _store;
	}
	
	/**
	 * "id:42" gives 42, and any other string or null gives 0, which callers treat as a real unid.
	 * A non-numeric suffix makes parseInt throw, and "id:0" or "id:-3" gives a value not above 0,
	 * so those also fall through to the unid path.
	 */
	protected int unidToId(String unid) {
		if(unid!=null && unid.startsWith("id:")) {
			return Integer.parseInt(unid.substring("id:".length()));
		}
		return 0;
	}
	
	@Override
	public String toString() {
		// Used in the exception messages above to name store, database and instance.
		return StringUtil.format("Store {0}, Database {1}, Instance {2}", _store.getId(), database._database.getId(),database.getInstanceId());
	}

	User getUserContext() {
		return database.getUserContext();
	}
	
	String getInstanceId() {
		return database.getInstanceId();
	}
	
	
	/**
	 * The create check runs even when event is false; only the query and post events are skipped.
	 * A null or empty unid is replaced by a fresh UUID, so the document always carries one.
	 */
	public DocumentImpl newDocument(String unid, boolean event) throws JsonException {
		getDatabase().checkCreateDocument();
		if(StringUtil.isEmpty(unid)) {
			unid = UUIDGenerator.uuid();
		}
		if(event) {
			getDatabase().queryNewDocument(this, unid);
		}
		DocumentImpl doc = new DocumentImpl(this, unid);
		if(event) {
			getDatabase().postNewDocument(doc);
		}
		return doc;
	}

	/**
	 * Unlike the unid path of loadDocument, both load events fire after the read. This read mark
	 * is skipped with DOCUMENT_NOREADMARK, for anonymous users or when read marks are off.
	 */
	public DocumentImpl getDocument(int id, int options) throws JsonException {
		// Unlike loadDocument, a missing row always throws here; DOCUMENT_NULL and DOCUMENT_CREATE
		// are not consulted.
		DocumentImpl doc = _SqlDocumentRead.sqlIterateDocuments(this,id,options).readOne();
		if(doc==null) {
			throw new JsonDBException(null, "Document with id {0} does not exist, {1}", id, toString());
		}
		// The read mark is written for the current user's DN.
		if((options & DOCUMENT_NOREADMARK) == 0 && isReadMarkEnabled() && !getUserContext().isAnonymous()) {
		    _SqlUser.sqlMarkRead(this, doc.getDocId(),true,getUserContext().getDn(),false);
		}
		if((options & DOCUMENT_NOEVENT) == 0) {
			getDatabase().queryLoadDocument(doc.getStore(), doc.getUnid());
			getDatabase().postLoadDocument(doc);
		}
		return doc;
	}

	private Query parseQuery(String query) throws JsonException {
		if(StringUtil.isNotEmpty(query)) {
			// A shared parser instance turns the text into a Query evaluated per document in
			// findDocuments.
			return SqlQueryParser.instance.parse(query);
		}
		return null;
	}

	public BinaryStore getBinaryStore() throws JsonException {
		// Looked up from the server registry on each call, keyed by database id and this store's
		// id.
		return database.session.server.registry.getBinaryStore(database.getId(), getId());
	}
	
    
    // SQL Statements
    
    private HashMap<String,String> sqlStatements = new HashMap<String, String>();
    /**
     * Per-store cache of SQL text by key: get returns null for an unknown key, and put returns the
     * text it replaced, or null.
     */
    public String getStatement(String key) {
    	return sqlStatements.get(key);
    }
    public String putStatement(String key, String sql) {
    	return sqlStatements.put(key, sql);
    }
	
}
