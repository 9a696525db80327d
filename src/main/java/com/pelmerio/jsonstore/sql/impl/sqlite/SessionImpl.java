/*
 * Gives one caller a session on the SQLite-backed JSON store, holding at most one SQL connection
 * of its own, created on first use, plus the per-database read locks it has taken. getDatabase
 * takes a database's read lock before building a DatabaseImpl and checking access. The locks stay
 * held until releaseLock, releaseAllLocks or close. Deploy, undeploy and reset first pass a
 * manage-permission check whenever security is enabled. Changes are flagged with markChanges and
 * reported to the server once per batch by notifyChanges. close reports pending changes, then
 * drops every lock, then closes the connection unless the caller owns it.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.concurrent.ThreadLock;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserContext;
import com.pelmerio.commons.security.acl.UserContextFactory;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.JsqlCursor;
import com.pelmerio.jsonstore.UrlBuilder;
import com.pelmerio.jsonstore.local.InstanceImpl;
import com.pelmerio.jsonstore.local.LocalSession;
import com.pelmerio.jsonstore.meta.DatabaseFactory;
import com.pelmerio.jsonstore.meta.DatabaseJsonFactory;
import com.pelmerio.jsonstore.meta._Database;
import com.pelmerio.jsonstore.meta._DatabaseACL;
import com.pelmerio.jsonstore.sql.ISqlSession;
import com.pelmerio.jsonstore.sql.SqlJsonDriver;
import com.pelmerio.rdbc.SqlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionImpl implements LocalSession, ISqlSession {

	public static final _JsonKeyEncoder keyEncoder = new _JsonKeyEncoder();
	
	/**
	 * Shared counter that each new session advances through the private constructor, so ids come
	 * out 1, 2, 3 and appear in toString.
	 */
	static int sessionCount = 0;
	int id;

	LocalSqliteJsonDBServerImpl server;
	boolean changeOccurred;
	
	String instanceName;
	User user;
	boolean securityEnabled;
	boolean readOnly;

	SqlConnection _connection;		// Single connection handled by this session
	boolean doNotCloseConnection;	// Connection owned by the caller (system sessions)
	
	/**
	 * Keys are lowercased database names, so a session records at most one read lock per name no
	 * matter how the name is cased.
	 */
	Map<String,ThreadLock> databaseLocks = new HashMap<String,ThreadLock>();
	
	/**
	 * Both public constructors chain here, so every session gets the next sequential id.
	 */
	private SessionImpl() {
		this.id = ++SessionImpl.sessionCount;
	}

	/**
	 * A session built this way has no connection yet; getConnection creates one on first use and
	 * close closes it. readOnly starts false.
	 */
	SessionImpl(LocalSqliteJsonDBServerImpl server, User user, String instanceName, boolean securityEnabled) {
		this();
		this.server = server;
		this.user = user;
		this.instanceName = instanceName;
		this.securityEnabled = securityEnabled;
	}

	/**
	 * A system session uses the caller's connection, and close and releaseConnections leave it
	 * open. securityEnabled keeps its default of false, so checkManage does no checks for it.
	 */
	SessionImpl(LocalSqliteJsonDBServerImpl server, User user, String instanceName, SqlConnection connection) {
		this();
		this.server = server;
		this.user = user;
		this.instanceName = instanceName;
		this._connection = connection;
		this.doNotCloseConnection = true;
	}
	

	@Override
	public SessionImpl clone() throws CloneNotSupportedException {
		// A clone gets the same server, user, instance and security flag, but neither the
		// connection nor the locks, which it acquires anew.
		if(doNotCloseConnection) {
			throw new CloneNotSupportedException("System session cannot be cloned");
		}
		return new SessionImpl(server,user,instanceName,securityEnabled);
	}

	public void markChanges() {
		changeOccurred = true;
	}
	/**
	 * The flag is cleared before the server is told, so a second call with no markChanges in
	 * between does nothing.
	 */
	public void notifyChanges() {
		if(changeOccurred) {
			changeOccurred = false;
			getServer().notifyChanges();
		}
	}
	@Override
	public void close() throws IOException {
		this.notifyChanges();
		
		// Do clear the locks
		try {
			// Lock release errors are only logged, so the connection below is still closed even if
			// a lock cannot be released.
			releaseAllLocks();
		}catch(Exception ex) {
			Platform.log(ex);
		}
		
		if(_connection!=null && !doNotCloseConnection) {
			_connection.close();
			_connection = null;
		}
	}

	@Override
	public String toString() {
		return getClass() + ";" + id;
	}

	/**
	 * Same connection handling as close. The next getConnection call creates a fresh connection.
	 */
	@Override
	public void releaseConnections() throws JsonException {
		if(_connection!=null && !doNotCloseConnection) {
			_connection.close();
			_connection = null;
		}
	}

	@Override
	public boolean isRemote() throws JsonException {
		return false;
	}
	
	@Override
	public boolean isAsync() throws JsonException {
		return false;
	}
	
	public JsonFactory getJsonFactory() throws JsonException {
		return server.getJsonFactory();
	}
	public String toJson(Object value) throws JsonException {
		return toJson(value, true);
	}
	public String toJson(Object value,boolean compact) throws JsonException {
		return getJsonFactory().toJson(value, compact);
	}
	/**
	 * A null or empty string gives null instead of reaching the parser.
	 */
	public Object fromJson(String json) throws JsonException {
		if(StringUtil.isNotEmpty(json)) {
			return getJsonFactory().fromJson(json);
		}
		return null;
	}

	@Override
	public User getUser() {
		return user;
	}

	/**
	 * A user context already bound to this instance id is returned as is. Any other context is
	 * unwrapped and passed to the factory, which builds one for this instance. A factory
	 * UserException is rethrown as JsonDBException. With no factory, the session's user field is
	 * returned.
	 */
	@Override
	public User getUser(InstanceImpl instance) throws JsonException {
		User u = getUser();
		if(u instanceof UserContext) {
			UserContext cu = (UserContext)u;
			if(StringUtil.equals(cu.getInstanceId(),instance.getId())) {
				return cu;
			}
			u = cu.getWrapped();
		}
		UserContextFactory factory = server.getUserContextFactory();
		if(factory!=null) {
			try {
				return factory.getUserContext(u,instance.getId());
			} catch (UserException e) {
				throw new JsonDBException(e);
			}
		}
		return user;
	}

	@Override
	public boolean isSecurityEnabled() {
		return securityEnabled;
	}

	@Override
	public boolean isReadOnly() throws JsonException {
		return readOnly;
	}

	@Override
	public void setReadOnly(boolean readOnly) throws JsonException {
		this.readOnly = readOnly;
	}

	@Override
	public boolean supportTransaction() {
		return true;
	}

	/**
	 * The transaction methods all act on the session's own connection, creating it first if
	 * needed.
	 */
	@Override
	public void startTransaction() throws JsonException {
		getConnection().startTransaction();
	}

	@Override
	public void commitTransaction() throws JsonException {
		getConnection().commitTransaction();
	}

	@Override
	public void commitIntermediate() throws JsonException {
		getConnection().commitIntermediate();
	}

	@Override
	public void abortTransaction() throws JsonException {
		getConnection().abortTransaction();
	}

	@Override
	public void endTransaction() throws JsonException {
		getConnection().endTransaction();
	}

	@Override
	public String getInstanceId() {
		return instanceName;
	}
	
	/**
	 * A lock is acquired at most once per session and name. It is recorded only after it is
	 * acquired, so a timeout or an interrupt throws and leaves nothing in the map.
	 */
	@Override
	public void lockDatabase(String name) throws JsonException {
		String lname = name.toLowerCase();
		if(!databaseLocks.containsKey(lname)) {
			ThreadLock lock = server.getDatabaseLockManager(lname).getReadLock();
			try {
				if(!lock.acquire(server.getReadLockTimeout())) {
					throw new JsonDBException(null, "Cannot acquire a access right lock for database {0}", lname);
				}
			}catch(InterruptedException ex) {
				throw new JsonDBException(null, "Cannot acquire a access right lock for database {0}", lname);
			}
			databaseLocks.put(lname, lock);
		}
	}
	/**
	 * The map entry is removed even when release fails, since that failure is only logged.
	 */
	@Override
	public void releaseLock(String name) throws JsonException {
		String lname = name.toLowerCase();
		ThreadLock lock = databaseLocks.get(lname);
		if(lock!=null) {
			try {
				lock.release();
			}catch(Exception ex) {
				Platform.log(ex);
			}
			databaseLocks.remove(lname);
		}
	}
	@Override
	public void releaseAllLocks() throws JsonException {
		for(ThreadLock mgr : databaseLocks.values()) {
			try {
				mgr.release();
			}catch(Exception ex) {
				Platform.log(ex);
			}
		}
		// Clearing after the loop means a failed release still drops every entry.
		databaseLocks.clear();
	}
	
	
	
	

	@Override
	public DatabaseImpl getDatabase(String name) throws JsonException {
		return getDatabase(name,instanceName);
	}

	/**
	 * The read lock is taken before the definition is loaded, and it stays recorded even if
	 * checkAccess throws, until releaseLock, releaseAllLocks or close.
	 */
	@Override
	public DatabaseImpl getDatabase(String name, String instanceName) throws JsonException {
		
		lockDatabase(name);
		
		_Database dbDef = server.getDatabaseDef(name);
		InstanceImpl instance = server.createInstance(name, instanceName);
		DatabaseImpl db = new DatabaseImpl(this, dbDef, instance);
		db.checkAccess();
		return db;
	}

	@Override
	public boolean databaseExists(String name) throws JsonException {
		return _SqlDatabase.sqlDatabaseExists(getConnection(), name);
	}

	@Override
	public String[] getDatabaseList() throws JsonException {
		return server.getDatabaseList();
	}

	/**
	 * meta may be a JSON string, which is parsed, or a JsonObject, which is wrapped in a
	 * DatabaseJsonFactory, or a DatabaseFactory. Anything else is rejected before the permission
	 * check runs.
	 */
	@Override
	public void deployDatabase(String name, Object meta, int deployMode) throws JsonException {
		if(meta==null) {
			throw new JsonDBException(null,"DatabaseFactory cannot be null");
		}
		if(meta instanceof String) {
			meta = fromJson((String)meta);
		}
		if(meta instanceof JsonObject) {
			meta = new DatabaseJsonFactory(meta);
		}
		if(!(meta instanceof DatabaseFactory)) {
			throw new JsonDBException(null,"Invalid DatabaseFactory object {0}",meta.getClass());
		}
		checkManage(name);
		server.deployDatabase(name, (DatabaseFactory)meta, null, deployMode, TaskProgress.CONSOLE_PROGRESS);
	}

	@Override
	public void undeployDatabase(String name) throws JsonException {
		checkManage(name);
		server.undeployDatabase(name,TaskProgress.CONSOLE_PROGRESS);
	}
	
	@Override
	public _Database getDatabaseMetadata(String name) throws JsonException {
		return new _Database(server.getDatabaseDef(name));
	}
	
	/**
	 * The permission check comes first, then the read lock, and the reset applies only to this
	 * session's own instance.
	 */
	@Override
	public void resetDatabase(String name) throws JsonException {
		checkManage(name);
		lockDatabase(name);
		server.resetDatabase(name, getInstanceId());
	}
	
	@Override
	public void resetDatabaseInstance(String name, String instanceName) throws JsonException {
		checkManage(name);
		lockDatabase(name);
		server.resetDatabase(name, instanceName);
	}

	/**
	 * Runs only when security is enabled. The server-level check comes first. If the database
	 * definition or its ACL is absent, that check alone decides; otherwise the ACL must also allow
	 * management.
	 */
	private void checkManage(String name) throws JsonException {
		if(isSecurityEnabled()) {
			server.checkManage(getUser());
			_Database db = server.getDatabaseDef(name,false);
			if(db!=null) {
				_DatabaseACL dbACL = db.getACL();
				if(dbACL!=null) {
					boolean b = dbACL.canManage(getUser());
					if(!b) {
						throw new JsonDBException(null,"User is not allowed to manager the database {0}",name);
					}
				}
			}
		}
	}
	
	@Override
	public String[] getDatabaseInstances(String databaseName) throws JsonException {
		List<String> instances = _SqlDatabase.sqlGetDatabaseInstances(getConnection(), databaseName);
		return instances.toArray(new String[instances.size()]);
	}

	@Override
	public JsqlCursor openJsqlCursor() throws JsonException {
		return getServer().createJsqlCursor(this);
	}

	@Override
	public UrlBuilder getUrlBuilder() throws JsonException {
		return server.urlBuilder;
	}

	/**
	 * Goes through getDatabase, so reading an attachment also takes the database lock and passes
	 * the access check.
	 */
	@Override
	public InputStream readAttachment(String database, String store, String unid, String attachmentName) throws JsonException {
		Attachment att = getDatabase(database).getStore(store).loadDocument(unid, 1).getAttachment(attachmentName);
		return att.getInputStream();
	}	
	
	

	@Override
	public long getDefaultLockDelay() throws JsonException {
		// Delegate to the server
		return getServer().getDefaultLockDelay();
	}
	
	@Override
	public String getLockUser() throws JsonException {
		User u = getUser();
		// Anonymous users hold locks with no name, so this returns null for them and the DN for
		// anyone else.
		return u.isAnonymous() ? null : u.getDn();
	}


	
	
	
	
	
	@Override
	public String getDBSchema() {
        // should be null for sqlite
	    return null;
	}
	@Override
	public LocalSqliteJsonDBServerImpl getServer() {
	    return server;
	}
	/**
	 * Connection is created lazily and kept for the session. A system session already holds one
	 * from its constructor.
	 */
	@Override
	public SqlConnection getConnection() throws JsonException {
		if(_connection==null) {
			_connection = server.createConnection();
		}
		return _connection;
	}
	/**
	 * Unlike getConnection, this returns a new connection each call that the session does not
	 * keep, so the caller must close it.
	 */
	@Override
	public SqlConnection createConnection() throws JsonException {
		return server.createConnection();
	}

    @Override
    public SqlJsonDriver getJsonDriver() throws JsonException {
        return server.getJsonDriver();
    }

}
