/*
 * Gives client-side access to one named database of a JSON store reached over HTTP, tied to a
 * session and an instance. getDatabaseDef loads the database definition on first use and keeps it.
 * Label, version, flags, store map and permission answers are all read from that definition. The
 * permission methods combine the session's read-only state with optional flags, and the check
 * methods turn a false answer into an access exception. Document, lock, count and delete calls go
 * straight to the HttpStoreClient, keyed by the database name, and deletes must pass the delete
 * check first.
 */
package com.pelmerio.jsonstore.http;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Cursor;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.JsonDBAccessException;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.callback.DocumentHandler;
import com.pelmerio.jsonstore.local.InstanceImpl;
import com.pelmerio.jsonstore.meta._Database;

import java.util.TimeZone;

public class DatabaseImpl implements Database {

	SessionImpl		_session;
	/**
	 * Stays null until the first getDatabaseDef call; afterwards every definition-based getter
	 * reads this same object.
	 */
	JsonObject		_databaseDef;
	String			_name;
	InstanceImpl	_instance;
	/**
	 * _userContext, _ftSearch, _jsonQuery and _securityEnabled are set only inside getDatabaseDef,
	 * so reading them before that call yields null or false.
	 */
	User			_userContext;
	HttpStoreClient	_httpClient;
	boolean			_ftSearch;
	boolean			_jsonQuery;
	boolean			_securityEnabled;
	/**
	 * Parsed once from the definition's timeZone string by getJavaTimeZone and reused after that.
	 */
	TimeZone		timeZone;
	
	/**
	 * Does no remote work; the definition is fetched only when a getter first needs it.
	 */
	public DatabaseImpl(SessionImpl session, HttpStoreClient httpClient, String name, InstanceImpl instance) throws JsonException {
		_session = session;
		_name = name;
		_httpClient = httpClient;
		_instance = instance;
	}
	
	@Override
	public String toString() {
		// The instance id only picks the format. An empty id leaves it out of the text.
		String inst = getInstance().getId();
		if(StringUtil.isNotEmpty(inst)) {
			return StringUtil.format("Database {0}, Instance {1}",getId(),getInstance().getId());
		} else {
			return StringUtil.format("Database {0}",getId());
		}
	}

	@Override
	public SessionImpl getSession() throws JsonException {
		return _session;
	}
	
	@Override
	public User getUserContext() throws JsonException {
		// Called for its side effect: _userContext is filled only while the definition loads.
		getDatabaseDef();
		return _userContext;
	}

	@Override
	public InstanceImpl getInstance() {
		return _instance;
	}
	public HttpStoreClient getHttpStoreClient() {
		return _httpClient;
	}
	/**
	 * Loads the definition once and keeps it for the life of this object. The server-side cache,
	 * keyed by user DN, database name and instance id, is tried first. Only on a miss is the HTTP
	 * client asked, and only a definition that passed the access check is put back into that
	 * cache. A deploy or undeploy through a session drops the database's cached definitions.
	 */
	protected synchronized JsonObject getDatabaseDef() throws JsonException {
		if(_databaseDef==null) {
			// A cache hit skips both the existence check and the access check below, and does no
			// HTTP request.
			JsonObject def = _session._server.getDatabaseDef(_session.getUser().getDn(), _name, getInstance().getId());
			if(def==null) {
				def = getHttpStoreClient().getDatabaseMetaData(_name,getInstance().getId(),true);
				if(def==null) {
					throw new JSONHttpDBException(null,"Database {0} does not exist",_name);
				}
	    		// A missing canAccess key counts as allowed; only an explicit false refuses
	    		// access.
	    		boolean canAccess = !def.containsKey("canAccess") || def.getBoolean("canAccess");
	    		if(!canAccess) {
					throw new JSONHttpDBException(null,"Cannot access database {0}",_name);
	    		}
				_session._server.putDatabaseDef(_session.getUser().getDn(), _name, getInstance().getId(), def);
			}
			_databaseDef = def;
			
			// Session data
	    	JsonObject sessionData = def.getObject("sessionData");
	    	// Session data is read on both the cache-hit path and the HTTP path. This needs
	    	// sessionData to hold database and userContext objects.
	    	JsonObject databaseContext = sessionData.getObject("database");
			_ftSearch = databaseContext.getBoolean("ftSearch");
			_jsonQuery = databaseContext.getBoolean("jsonQuery");
			_securityEnabled = databaseContext.getBoolean("securityEnabled");
			JsonObject userContext = sessionData.getObject("userContext");
	    	_userContext = HttpStoreClient.userFromJson(userContext);
		}
		return _databaseDef;
	}

	@Override
	public String getId() {
		return _name;
	}
	@Override
	public String getLabel() throws JsonException {
		return getDatabaseDef().getString("label");
	}
	@Override
	public String getReplicaId() throws JsonException {
		return getDatabaseDef().getString("replicaId");
	}
	@Override
	public int getVersion() throws JsonException {
		return getDatabaseDef().getInt("version");
	}
	@Override
	public String getTimeZone() throws JsonException {
		return getDatabaseDef().getString("timeZone");
	}
	@Override
	public TimeZone getJavaTimeZone() throws JsonException {
		// Not synchronized, so two threads may both parse the zone; each gets an equivalent
		// result.
		if(timeZone==null) {
			timeZone = DateTimeISO8601.parseISOTimeZone(getTimeZone());
		}
		return timeZone;
	}
	@Override
	public boolean canReadDocument() throws JsonException {
		JsonObject def = getDatabaseDef();
		// An absent flag means allowed. Unlike create, update, delete and manage, reading is not
		// blocked by a read-only session.
		if(def.containsKey("canReadDocument") && !def.getBoolean("canReadDocument")) {
			return false;
		}
		return true;
	}
	@Override
	public boolean canCreateDocument() throws JsonException {
		// The read-only session check comes first and avoids loading the definition. For example,
		// a writable session whose definition lacks canCreateDocument gets true.
		if(getSession().isReadOnly()) {
			return false;
		}
		JsonObject def = getDatabaseDef();
		if(def.containsKey("canCreateDocument") && !def.getBoolean("canCreateDocument")) {
			return false;
		}
		return true;
	}
	@Override
	public boolean canUpdateDocument() throws JsonException {
		if(getSession().isReadOnly()) {
			return false;
		}
		JsonObject def = getDatabaseDef();
		if(def.containsKey("canUpdateDocument") && !def.getBoolean("canUpdateDocument")) {
			return false;
		}
		return true;
	}
	@Override
	public boolean canDeleteDocument() throws JsonException {
		if(getSession().isReadOnly()) {
			return false;
		}
		JsonObject def = getDatabaseDef();
		if(def.containsKey("canDeleteDocument") && !def.getBoolean("canDeleteDocument")) {
			return false;
		}
		return true;
	}
	@Override
	public boolean canManage() throws JsonException {
		if(getSession().isReadOnly()) {
			return false;
		}
		JsonObject def = getDatabaseDef();
		if(def.containsKey("canManage") && !def.getBoolean("canManage")) {
			return false;
		}
		return true;
	}
	@Override
	public boolean isReplicationEnabled() throws JsonException {
		return getDatabaseDef().getBoolean("replicationEnabled");
	}
	@Override
	public boolean isInstanceEnabled() throws JsonException {
		return getDatabaseDef().getBoolean("instanceEnabled");
	}
	@Override
	public boolean isDocumentLockEnabled() throws JsonException {
		return getDatabaseDef().getBoolean("documentLockEnabled");
	}
	@Override
	public int getDocumentSecurity() throws JsonException {
		// Loads the definition so that _securityEnabled is set before it is tested; without this
		// call the first call would see false and return 0.
		getDatabaseDef();
		if(_securityEnabled) {
			return getDatabaseDef().getInt("documentSecurity");
		} else {
			return 0;
		}
	}
	@Override
	public boolean isJsonQuerySupported() throws JsonException {
		// Same ordering need as getDocumentSecurity: the flag is valid only after the definition
		// is loaded.
		getDatabaseDef();
		return _jsonQuery;
	}
	@Override
	public boolean hasDocumentReaderSecurity() throws JsonException {
		int docSecurity = getDocumentSecurity();
		// DOCSEC_NOREADER cancels reader security. For example, 1 or 9 gives true, 5 or 13 gives
		// false, and 4 alone gives false.
		if(((docSecurity & DOCSEC_SECURITY) != 0)
				&& ((docSecurity & DOCSEC_NOREADER)==0)) {
			return true;
		} else  {
			return false;
		}
	}
	@Override
	public boolean hasDocumentWriterSecurity() throws JsonException {
		int docSecurity = getDocumentSecurity();
		// DOCSEC_NOREADER plays no part here. For example, 4 gives false and 12 gives true.
		if((docSecurity & DOCSEC_SECURITY) != 0) {
			return true;
		} else  {
			return false;
		}
	}
	@Override
	public boolean isFtSearchEnabled() throws JsonException {
		getDatabaseDef();
		return _ftSearch;
	}
	@Override
	public void updateFtSearchIndex(boolean async) throws JsonException {
		getHttpStoreClient().updateFtSearchIndex(_name, async);
	}
	
	@Override
	public boolean storeExists(String name) throws JsonException {
		// Only versioned databases (version above 0) are held to their declared store list;
		// otherwise any name is treated as existing.
		if(getVersion()>0) {
			JsonObject stores = getDatabaseDef().getObject("stores");
			if(stores!=null && stores.containsKey(name)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	public StoreImpl getStore(String name) throws JsonException {
		// Locks the definition object itself, so inserts here and the iteration in getStoreList
		// cannot interleave.
		synchronized(getDatabaseDef()) {
			JsonObject stores = getDatabaseDef().getObject("stores");
			if(!stores.containsKey(name)) {
				if(getVersion()>0) {
					throw new JsonDBException(null,"Store {0} does not exist in database {1}",name,this);
				} else {
					// For unversioned databases an unknown store is added to the in-memory
					// definition, so later storeExists, getStoreList and getStore calls see it.
					stores.put(name, JsonObject.of("id",name));
				}
			}
		}
		return new StoreImpl(this,name);
	}
	@Override
	public String[] getStoreList() throws JsonException {
		synchronized(getDatabaseDef()) {
			JsonObject stores = getDatabaseDef().getObject("stores");
			// The array is sized before the loop; the lock keeps getStore from adding a key
			// between sizing and filling.
			String[] names = new String[stores.size()];
			int i=0;
			for(String name:stores.keySet()) {
				names[i++] = name;
			}
			return names;
		}
	}
	
	@Override
	public int documentCount() throws JsonException {
		JsonObject res = getHttpStoreClient().databaseDocumentCount(_name);
		// Each call asks the server again; the count is not cached.
		return res.getInt("count");
	}

	@Override
	public int deleteDocumentById(int id) throws JsonException {
		return deleteDocumentById(id,0);
	}

	@Override
	public int deleteDocumentById(int id, int options) throws JsonException {
		checkDeleteDocument();
		// Sends no store and addresses the document by an "id:" key, for example id 42 gives
		// "id:42".
		return getHttpStoreClient().deleteDocument(_name, null, "id:"+id, options);
	}

	@Override
	public int deleteAllDocuments() throws JsonException {
		return deleteAllDocuments(0);
	}

	@Override
	public int deleteAllDocuments(int options) throws JsonException {
		checkDeleteDocument();
		// The delete check runs before the request, so a refused user sends nothing to the server.
		return getHttpStoreClient().deleteAllDatabaseDocuments( _name, options);
	}
	
	@Override
	public int deleteAllDocuments(int options, long before) throws JsonException {
		checkDeleteDocument();
		return getHttpStoreClient().deleteAllDatabaseDocuments(_name, options, before);
	}

	@Override
	public String getDocumentLockUser(int id) throws JsonException {
		JsonObject lock = getHttpStoreClient().getDocumentlock(_name,id);
		// Returns the user field of the server's lock object for the given document.
		return lock.getString("user");
	}

	@Override
	public void lockDocument(int id) throws JsonException {
		// A delay of 0L is passed through unchanged to the HTTP client.
		lockDocument(id,0L);
	}

	@Override
	public void lockDocument(int id, long delay) throws JsonException {
		getHttpStoreClient().lockDocument(_name, id, delay);
	}

	@Override
	public void unlockDocument(int id) throws JsonException {
		getHttpStoreClient().unlockDocument(_name, id);
	}

	@Override
	public boolean documentExistsById(int id) throws JsonException {
		JsonObject res = getHttpStoreClient().documentExistsById(_name, _name, id);
		return res.getBoolean("exists");
	}

	@Override
	public DocumentImpl loadDocumentById(int id) throws JsonException {
		return loadDocumentById(id,0);
	}

	@Override
	public DocumentImpl loadDocumentById(int id, int options) throws JsonException {
		JsonObject json = getHttpStoreClient().loadDocumentById(_name, id, options);
		if(json==null) {
			return null;	// No such document, as in the local store
		}
		// The document's store name comes from the returned JSON. On an unversioned database,
		// getStore may add that store to the definition.
		StoreImpl store = getStore(json.getString("store"));
		DocumentImpl doc = new DocumentImpl(store,null);
		doc.updateJson(json);
		return doc;
	}

	@Override
	public void loadDocumentById(int id, DocumentHandler handler) throws JsonException {
		loadDocumentById(id,0,handler);
	}

	@Override
	public void loadDocumentById(int id, int options, DocumentHandler handler) throws JsonException {
		// When the document does not exist, the handler is still called, with null.
		DocumentImpl doc = loadDocumentById(id, options);
		if(handler!=null) {
			handler.handle(doc);
		}
	}

	@Override
	public Cursor openCursor() throws JsonException {
		CursorImpl cursor = new CursorImpl(this);
		return cursor;
	}	
	
	@Override
	public long getReplicationDate(String sourceId, String profile) throws JsonException {
		// Always throws, whatever the arguments.
		throw new JSONHttpDBException(null,"Replication capabilities are not enabled for HTTP access");
	}

	@Override
	public _Database getMetadata() throws JsonException {
		// Builds a new _Database from the definition on each call.
		_Database def = new _Database();
		def.fromJson(getDatabaseDef());
		return def;
	}

	@Override
	public Object getJsonMetadata() throws JsonException {
		// Returns the held definition object itself, so changes made by a caller show up in later
		// getter results.
		return getDatabaseDef();
	}
	
	public void checkReadAccess() throws JsonException {
		if(!canReadDocument()) {
			// getUserContext loads the definition if needed. The message carries the user's DN and
			// the toString text of this database.
			throw new JsonDBAccessException(null,"User {0} doesn't have read access to the database {1}",getUserContext().getDn(),toString());
		}
	}
	public void checkCreateDocument() throws JsonException {
		if(!canCreateDocument()) {
			throw new JsonDBAccessException(null,"User {0} doesn't have create access to the database {1}",getUserContext().getDn(),toString());
		}
	}
	public void checkUpdateDocument() throws JsonException {
		if(!canUpdateDocument()) {
			throw new JsonDBAccessException(null,"User {0} doesn't have update access to the database {1}",getUserContext().getDn(),toString());
		}
	}
	public void checkDeleteDocument() throws JsonException {
		// Shared by every delete method, so the read-only session check and the canDeleteDocument
		// flag apply to all of them.
		if(!canDeleteDocument()) {
			throw new JsonDBAccessException(null,"User {0} doesn't have delete access to the database {1}",getUserContext().getDn(),toString());
		}
	}
	public void checkManage() throws JsonException {
		if(!canManage()) {
			throw new JsonDBAccessException(null,"User {0} doesn't have manager access to the database {1}",getUserContext().getDn(),toString());
		}
	}

}
