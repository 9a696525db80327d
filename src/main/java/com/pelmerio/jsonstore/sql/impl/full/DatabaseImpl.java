/*
 * Binds a database definition to a session, an instance and that session's user for the instance.
 * Rights checks first apply the session's read-only flag, then skip the ACL when security is off,
 * and otherwise ask a lazily cached ACL. Document counts, reads, deletes, locks and replication
 * dates go to the _Sql helper classes. Load, save, new and delete events go to the extension
 * registry's DocumentEvents for the database and store. The object caches one StoreImpl per store
 * name and the SQL statements its callers store under their own keys, so repeated work through the
 * same object reuses them.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.DatabaseACL;
import com.pelmerio.jsonstore.JsonDBAccessException;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.callback.DocumentHandler;
import com.pelmerio.jsonstore.extensions.DocumentEvents;
import com.pelmerio.jsonstore.local.DatabaseACLFactory;
import com.pelmerio.jsonstore.local.InstanceImpl;
import com.pelmerio.jsonstore.local.LocalDatabase;
import com.pelmerio.jsonstore.meta._Database;
import com.pelmerio.jsonstore.meta._DatabaseACL;
import com.pelmerio.jsonstore.meta._Store;
import com.pelmerio.jsonstore.replication.impl.DatabaseReplication;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.replication.impl.ReplicationTarget;
import com.pelmerio.jsonstore.sql.impl.full.replication.ReplicationSourceLocal;
import com.pelmerio.jsonstore.sql.impl.full.replication.ReplicationTargetLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * A database opened in a session, for one instance. Rights come from the database ACL (or the
 * registry's ACL factory) when the session has security enabled; events go to the registry's
 * DocumentEvents.
 */
public class DatabaseImpl implements LocalDatabase, DatabaseReplication {

	SessionImpl session;
	_Database _database;
	InstanceImpl instance;
	User userContext;
	DatabaseACL acl;
	/**
	 * Filled lazily by getStore; it only holds names that exist in the definition.
	 */
	Map<String,StoreImpl> stores = new HashMap<String,StoreImpl>();
	/**
	 * Keys are chosen by the callers of getStatement and putStatement; nothing here builds or
	 * removes them.
	 */
	Map<String,String> sqlStatements = new HashMap<String,String>();

	public DatabaseImpl(SessionImpl session, _Database _database, InstanceImpl instance) throws JsonException {
		this.session = session;
		this._database = _database;
		this.instance = instance;
		// The user is resolved once per instance at construction, so every rights check on this
		// object uses that user, even if the session's user changes later.
		this.userContext = session.getUser(instance);
	}

	@Override
	public String toString() {
		// For example, "Database crm, Instance i1", or just "Database crm" when the instance id is
		// empty.
		String inst = getInstanceId();
		if(StringUtil.isNotEmpty(inst)) {
			return StringUtil.format("Database {0}, Instance {1}",getId(),inst);
		}
		return StringUtil.format("Database {0}",getId());
	}

	@Override
	public SessionImpl getSession() {
		return session;
	}

	/**
	 * Each call wraps this database in a new target object; nothing is cached.
	 */
	@Override
	public ReplicationTarget createReplicationTarget() {
		return new ReplicationTargetLocal(this);
	}
	@Override
	public ReplicationSource createReplicationSource() {
		return new ReplicationSourceLocal(this);
	}
	@Override
	public User getUserContext() {
		return userContext;
	}
	@Override
	public InstanceImpl getInstance() {
		return instance;
	}
	public String getInstanceId() {
		return instance.getId();
	}
	@Override
	public String getId() {
		return _database.getId();
	}
	@Override
	public String getLabel() {
		return _database.getLabel();
	}
	@Override
	public String getReplicaId() {
		return _database.getReplicaId();
	}
	@Override
	public int getVersion() {
		return _database.getVersion();
	}
	@Override
	public String getTimeZone() {
		return _database.getTimeZone();
	}
	@Override
	public TimeZone getJavaTimeZone() {
		return _database.getJavaTimeZone();
	}
	@Override
	public _Database getDatabaseDef() {
		return _database;
	}
	//
	// Security
	//

	/**
	 * The ACL in use: from the registry's factory when there is one, else from the definition.
	 * Without any, an empty ACL gives every right.
	 */
	public DatabaseACL getACL() throws JsonException {
		// The ACL is worked out on first use and kept. When the server has a factory, its answer
		// wins even if it is null, and the definition's ACL is then not consulted.
		if(acl==null) {
			DatabaseACLFactory f = session.getServer().getDatabaseACLFactory();
			acl = f!=null ? f.getDatabaseACL(this) : _database.getACL();
			if(acl==null) {
				acl = new _DatabaseACL();
			}
		}
		return acl;
	}
	@Override
	public boolean canReadDocument() throws JsonException {
		// Reading ignores the read-only flag; only the security flag and the ACL decide it.
		if(!session.isSecurityEnabled()) {
			return true;
		}
		return getACL().canReadDocument(getUserContext());
	}
	@Override
	public boolean canCreateDocument() throws JsonException {
		// Read-only is tested first, so it denies creation even in a session without security;
		// update, delete and manage follow the same order.
		if(session.isReadOnly()) {
			return false;
		}
		if(!session.isSecurityEnabled()) {
			return true;
		}
		return getACL().canCreateDocument(getUserContext());
	}
	@Override
	public boolean canUpdateDocument() throws JsonException {
		if(session.isReadOnly()) {
			return false;
		}
		// Read-only goes first here; the rest matches canUpdateDocumentNoSession.
		return canUpdateDocumentNoSession();
	}
	/**
	 * The ACL update right, whatever the read-only state of the session.
	 */
	public boolean canUpdateDocumentNoSession() throws JsonException {
		if(!session.isSecurityEnabled()) {
			return true;
		}
		return getACL().canUpdateDocument(getUserContext());
	}
	@Override
	public boolean canDeleteDocument() throws JsonException {
		if(session.isReadOnly()) {
			return false;
		}
		if(!session.isSecurityEnabled()) {
			return true;
		}
		return getACL().canDeleteDocument(getUserContext());
	}
	@Override
	public boolean canManage() throws JsonException {
		if(session.isReadOnly()) {
			return false;
		}
		if(!session.isSecurityEnabled()) {
			return true;
		}
		return getACL().canManage(getUserContext());
	}

	/**
	 * Access means the read right. The error names the user's dn and this database through
	 * toString.
	 */
	public void checkAccess() throws JsonException {
		if(!canReadDocument()) {
			throw new JsonDBAccessException(null, "User {0} cannot access {1}", getUserContext().getDn(), this);
		}
	}
	public void checkCreateDocument() throws JsonException {
		if(!canCreateDocument()) {
			throw new JsonDBAccessException(null, "User {0} cannot create documents in {1}", getUserContext().getDn(), this);
		}
	}
	public void checkDeleteDocument() throws JsonException {
		if(!canDeleteDocument()) {
			throw new JsonDBAccessException(null, "User {0} cannot delete documents in {1}", getUserContext().getDn(), this);
		}
	}

	/**
	 * The user's names as stored in the security tables (lower case): dn, groups and roles.
	 */
	@Override
	public Set<String> getACLEntries() {
		// Insertion order is dn, then groups, then roles, and the set drops duplicates. For
		// example, dn "CN=Ann" with groups ["Sales","sales"] gives {"cn=ann","sales"}.
		Set<String> entries = new LinkedHashSet<String>();
		User u = getUserContext();
		// Anonymous users contribute no dn, only their groups and roles.
		if(!u.isAnonymous()) {
			entries.add(u.getDn().toLowerCase());
		}
		JsonObject j = u.toJson();
		for(String k: new String[]{"_groups","_roles"}) {
			// A missing JSON form, a missing key or a value that is not a List adds nothing; null
			// entries in a list are skipped.
			Object a = j!=null ? j.get(k) : null;
			if(a instanceof List) {
				for(Object o: (List<?>)a) {
					if(o!=null) {
						entries.add(o.toString().toLowerCase());
					}
				}
			}
		}
		return entries;
	}

	//
	// Database properties
	//

	@Override
	public boolean isReplicationEnabled() {
		return _database.isReplicationEnabled();
	}
	@Override
	public boolean isInstanceEnabled() {
		return _database.isInstanceEnabled();
	}
	@Override
	public boolean isDocumentLockEnabled() {
		return _database.isDocumentLockEnabled();
	}
	/**
	 * No document security applies in a session without security (system sessions).
	 */
	@Override
	public int getDocumentSecurity() throws JsonException {
		return session.isSecurityEnabled() ? _database.getDocumentSecurity() : 0;
	}
	@Override
	public boolean isJsonQuerySupported() throws JsonException {
		return session.getJsonDriver().isJsonQuerySupported();
	}
	/**
	 * DOCSEC_INCLUDE, DOCSEC_EXCLUDE or DOCSEC_DYNAMIC give reader security, unless
	 * DOCSEC_NOREADER is set.
	 */
	@Override
	public boolean hasDocumentReaderSecurity() throws JsonException {
		int docSecurity = getDocumentSecurity();
		return ((docSecurity & DOCSEC_SECURITY) != 0) && ((docSecurity & DOCSEC_NOREADER)==0);
	}
	@Override
	public boolean hasDocumentWriterSecurity() throws JsonException {
		// The writer test ignores DOCSEC_NOREADER, so a database with that flag set has writer
		// security but no reader security.
		return (getDocumentSecurity() & DOCSEC_SECURITY) != 0;
	}
	@Override
	public boolean isFtSearchEnabled() {
		return _database.isFtSearchEnabled();
	}
	@Override
	public void updateFtSearchIndex(boolean async) throws JsonException {
		// The SQL context does the work; async is passed through unchanged.
		session.getSqlContext().updateFTSIndex(this, async);
	}

	//
	// Stores
	//

	@Override
	public boolean storeExists(String name) {
		// Only the definition is checked; no StoreImpl is created or cached.
		return _database.getStore(name)!=null;
	}
	/**
	 * One StoreImpl per store and database object, so that its SQL statements are cached.
	 */
	@Override
	public StoreImpl getStore(String name) throws JsonException {
		// An unknown name throws JsonDBException and leaves the cache unchanged.
		StoreImpl store = stores.get(name);
		if(store==null) {
			_Store def = _database.getStore(name);
			if(def==null) {
				throw new JsonDBException(null,"Store {0} does not exist in {1}",name,this);
			}
			store = new StoreImpl(this, def);
			stores.put(name, store);
		}
		return store;
	}
	@Override
	public String[] getStoreList() {
		// Names come in the order the definition's getStores returns them.
		List<String> names = new ArrayList<String>();
		for(_Store s: _database.getStores()) {
			names.add(s.getId());
		}
		return names.toArray(new String[names.size()]);
	}

	//
	// Documents
	//

	@Override
	public int documentCount() throws JsonException {
		return _SqlDocumentRead.sqlDatabaseDocumentCount(this);
	}
	@Override
	public boolean documentExistsById(int docId) throws JsonException {
		return _SqlDocumentRead.sqlDocumentExistsId(this, docId);
	}
	@Override
	public DocumentImpl loadDocumentById(int docId) throws JsonException {
		return loadDocumentById(docId, 0);
	}
	/**
	 * Null when there is no such document (or it cannot be read). DOCUMENT_NOEVENT skips the load
	 * events.
	 */
	@Override
	public DocumentImpl loadDocumentById(int docId, int options) throws JsonException {
		// Only the first document the iterator reads is returned; null is passed through.
		DocumentImpl doc = _SqlDocumentRead.sqlIterateDocuments(this, docId, options).readOne();
		// Events fire only for a document that was found and when DOCUMENT_NOEVENT is not set.
		// queryLoadDocument runs after the read, with the store and unid, and postLoadDocument
		// follows it.
		if(doc!=null && (options & DOCUMENT_NOEVENT)==0) {
			queryLoadDocument(doc.getStore(), doc.getUnid());
			postLoadDocument(doc);
		}
		return doc;
	}
	@Override
	public void loadDocumentById(int docId, DocumentHandler handler) throws JsonException {
		loadDocumentById(docId, 0, handler);
	}
	@Override
	public void loadDocumentById(int docId, int options, DocumentHandler handler) throws JsonException {
		// The handler is skipped when no document was loaded, and a null handler is ignored.
		DocumentImpl doc = loadDocumentById(docId, options);
		if(doc!=null && handler!=null) {
			handler.handle(doc);
		}
	}
	@Override
	public int deleteDocumentById(int docId) throws JsonException {
		return deleteDocumentById(docId, 0);
	}
	@Override
	public int deleteDocumentById(int docId, int options) throws JsonException {
		// The delete right is checked before any SQL runs, so a refused delete touches nothing.
		checkDeleteDocument();
		int count = _SqlDocumentDelete.sqlDeleteById(this, docId, options);
		// Only a delete that removed rows marks the session as changed.
		if(count>0) {
			session.markChanges();
		}
		return count;
	}
	@Override
	public int deleteAllDocuments() throws JsonException {
		return deleteAllDocuments(0);
	}
	@Override
	public int deleteAllDocuments(int options) throws JsonException {
		// The before value 0L is passed to the SQL helper unchanged; deleteAllDocuments(options,
		// before) gives it its meaning.
		return deleteAllDocuments(options, 0L);
	}
	@Override
	public int deleteAllDocuments(int options, long before) throws JsonException {
		// The delete right check and the change marking match deleteDocumentById.
		checkDeleteDocument();
		int count = _SqlDocumentDelete.sqlDeleteDatabase(this, options, before);
		if(count>0) {
			session.markChanges();
		}
		return count;
	}

	//
	// Locks
	//

	@Override
	public String getDocumentLockUser(int docId) throws JsonException {
		return _SqlDocumentLock.sqlDocumentGetLockUserById(this, docId);
	}
	@Override
	public void lockDocument(int docId) throws JsonException {
		// The delay defaults to the session's default lock delay.
		lockDocument(docId, session.getDefaultLockDelay());
	}
	@Override
	public void lockDocument(int docId, long delay) throws JsonException {
		// The lock is recorded for the session's lock user, not taken from userContext.
		_SqlDocumentLock.sqlDocumentSetLockById(this, docId, session.getLockUser(), delay);
	}
	@Override
	public void unlockDocument(int docId) throws JsonException {
		_SqlDocumentLock.sqlDocumentUnlockById(this, docId);
	}

	@Override
	public CursorImpl openCursor() throws JsonException {
		// Each call opens a new cursor on this database.
		return new CursorImpl(this);
	}

	/**
	 * Date of the last local (pull) replication from the source replica, with the given profile.
	 */
	@Override
	public long getReplicationDate(String sourceReplica, String profile) throws JsonException {
		// The date is read for the "pull" direction. ReplicationDateService returns this value as
		// the startDate of a push from the given source.
		return _SqlReplication.sqlGetReplicationDate(this, "pull", sourceReplica, profile);
	}

	@Override
	public _Database getMetadata() throws JsonException {
		return _database;
	}
	/**
	 * The definition as JSON, with the rights of the current user.
	 */
	@Override
	public Object getJsonMetadata() throws JsonException {
		// The database object itself is passed so that the JSON can carry the current user's
		// rights.
		return _database.asJson(this);
	}

	//
	// Events, sent to the DocumentEvents of the extension registry
	//

	DocumentEvents getDocumentEvents(String storeId) throws JsonException {
		// The listener is looked up on every event by database id and store id; a null result
		// means no listener, and each event method then does nothing.
		return session.getServer().getExtensionRegistry().getDocumentEvents(getId(), storeId);
	}
	public void queryNewDocument(Store store, String unid) throws JsonException {
		DocumentEvents ev = getDocumentEvents(store.getId());
		if(ev!=null) {
			ev.queryNewDocument(store, unid);
		}
	}
	public void postNewDocument(DocumentImpl doc) throws JsonException {
		DocumentEvents ev = getDocumentEvents(doc.getStore().getId());
		if(ev!=null) {
			ev.postNewDocument(doc);
		}
	}
	public void queryLoadDocument(Store store, String unid) throws JsonException {
		DocumentEvents ev = getDocumentEvents(store.getId());
		if(ev!=null) {
			ev.queryLoadDocument(store, unid);
		}
	}
	public void postLoadDocument(DocumentImpl doc) throws JsonException {
		DocumentEvents ev = getDocumentEvents(doc.getStore().getId());
		if(ev!=null) {
			ev.postLoadDocument(doc);
		}
	}
	public void querySaveDocument(DocumentImpl doc) throws JsonException {
		DocumentEvents ev = getDocumentEvents(doc.getStore().getId());
		if(ev!=null) {
			ev.querySaveDocument(doc);
		}
	}
	public void postSaveDocument(DocumentImpl doc) throws JsonException {
		DocumentEvents ev = getDocumentEvents(doc.getStore().getId());
		if(ev!=null) {
			ev.postSaveDocument(doc);
		}
	}
	public void queryDeleteDocument(Store store, String unid, int docId) throws JsonException {
		DocumentEvents ev = getDocumentEvents(store.getId());
		if(ev!=null) {
			// Delete events also get this database and the numeric document id, not only the store
			// and unid.
			ev.queryDeleteDocument(this, store, unid, docId);
		}
	}
	public void postDeleteDocument(Store store, String unid, int docId) throws JsonException {
		DocumentEvents ev = getDocumentEvents(store.getId());
		if(ev!=null) {
			ev.postDeleteDocument(this, store, unid, docId);
		}
	}

	//
	// SQL statements cache
	//

	public String getStatement(String key) {
		// Null means no statement has been stored under that key on this database object.
		return sqlStatements.get(key);
	}
	public String putStatement(String key, String sql) {
		// The return value is the statement previously stored under the key, or null when there
		// was none.
		return sqlStatements.put(key, sql);
	}
}
