/*
 * Acts as one client's handle onto the SQL-backed JSON database server. It carries the user, the
 * instance name and the security flags, and it opens one SQL connection on first use that
 * transactions and queries then share. It also holds per-database read locks taken from the
 * server's lock managers. Opening a database takes that read lock first, then builds a
 * DatabaseImpl bound to this session and checks access; deploy and undeploy drop this session's
 * lock before asking the server for the change. Changes flagged through markChanges reach the
 * server once through notifyChanges, which close runs before it releases locks and any owned
 * connection.
 */
package com.pelmerio.jsonstore.sql.impl.full;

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
import com.pelmerio.commons.util.DebugFinalize;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Base;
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
import com.pelmerio.sql.sqlbuilder.SQLBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Product session implementation.
 *  
 */
public class SessionImpl implements LocalSession, ISqlSession {
		
	/**
	 * One encoder instance, shared by every session in the process.
	 */
	public static final _JsonKeyEncoder keyEncoder = new _JsonKeyEncoder();
	
	/**
	 * Incremented by the private constructor to number sessions, so the first session gets id 1.
	 */
	static int sessionCount = 0;

	int id;				// Session identifier

	LocalFullJsonDBServerImpl server;	// Server
	/**
	 * Set by markChanges and cleared by notifyChanges, so the server hears of a batch of changes
	 * once.
	 */
	boolean changeOccurred;		// Change occurred, notified to the server on close
	

	// Security
	String instanceName;	
	User user;						// Login
	boolean securityEnabled;
	/**
	 * Only stored and returned here; it starts as false.
	 */
	boolean readOnly;

	// Connection
	SqlConnection _connection;
	/**
	 * True when the caller handed in the connection: close and releaseConnections then leave it
	 * open and clone refuses. resetTransaction clears it once it opens its own connection.
	 */
	boolean doNotCloseConnection;
	
	// Database locks
	Map<String,ThreadLock> databaseLocks = new HashMap<String,ThreadLock>();
   	
	/**
	 * Created only when DebugFinalize.DEBUG_FINALIZE is set, and closed in close.
	 */
	private DebugFinalize debugFinalize;
	
	// Direct local
	private SessionImpl() {
		// Both public constructors chain here, so each session takes the next number.
		this.id = ++sessionCount;
		if(DebugFinalize.DEBUG_FINALIZE) {
			debugFinalize = new DebugFinalize(SessionImpl.class,"JDBC Datastore Session");
		}
	}
	
	// Direct local
	/*package*/ SessionImpl(LocalFullJsonDBServerImpl server, User user, String instanceName, boolean securityEnabled) {
		this();
		this.server = server;
		this.user = user;
		this.instanceName = instanceName;
		this.securityEnabled = securityEnabled;
	}

	// Used for system session
	/*package*/ SessionImpl(LocalFullJsonDBServerImpl server, User user, String instanceName, SqlConnection connection) {
		this();
		this.server = server;
		this.user = user;
		this.instanceName = instanceName;
		this._connection = connection;
		// The connection belongs to the caller, and securityEnabled stays false, so checkManage
		// makes no checks for this session.
		this.doNotCloseConnection = true;
	}

	@Override
	public SessionImpl clone() throws CloneNotSupportedException {
		// A session built on a caller-supplied connection cannot be copied.
		if(doNotCloseConnection) {
			throw new CloneNotSupportedException("System session cannot be cloned");
		}
		// The copy shares the server, user and instance. It gets none of this session's
		// connection, locks, read-only flag or change flag, and it opens its own connection on
		// first use.
		return new SessionImpl(server,user,instanceName,securityEnabled);
	}
	
	@Override
	public void close() throws IOException {
		// The server is told of changes before this session drops its database locks.
		notifyChanges();
		if(debugFinalize!=null) {
			debugFinalize.close();
		}
		// Lock release failures are logged, not thrown, so the owned connection below still gets
		// closed.
		try {
			releaseAllLocks();
		} catch(Exception ex) {
			// Ignore
			Platform.log(ex);
		}
		if(_connection!=null && !doNotCloseConnection) {
			_connection.close();
			_connection = null;
		}
	}

	@Override
	public void releaseConnections() throws JsonException {
		// Only an owned connection is dropped; the next getConnection call opens a fresh one.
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
	
	@Override
	public JsonFactory getJsonFactory() throws JsonException {
		return server.getJsonFactory();
	}
	
	@Override
	public String toJson(Object value) throws JsonException {
		return toJson(value,true);
	}

	@Override
	public String toJson(Object value, boolean compact) throws JsonException {
		return getJsonFactory().toJson(value,compact);
	}

	@Override
	public Object fromJson(String json) throws JsonException {
		// Empty text yields null without reaching the JSON factory.
		if(StringUtil.isNotEmpty(json)) {
			return getJsonFactory().fromJson(json);
		}
		return null;
	}

	@Override
	public User getUser() {
		return user;
	}
	
	@Override
	public User getUser(InstanceImpl instance) throws JsonException {
		// A user already contextualised for this instance is returned as is. A context for another
		// instance is unwrapped and built again for this one: a UserContext for instance "a" that
		// is asked for "b" is unwrapped, and its wrapped user goes to the factory with "b".
		User u = getUser();
		if(u instanceof UserContext) {
			UserContext cu = (UserContext)u;
			if(StringUtil.equals(cu.getInstanceId(),instance.getId())) {
				return cu;
			}
			u = cu.getWrapped();
		}
		// Contextualize for the instance
		UserContextFactory factory = server.getUserContextFactory();
		if(factory!=null) {
			try {
				return factory.getUserContext(u,instance.getId()); 
			} catch (UserException e) {
				// Wrapped so the failure surfaces as a JsonException type.
				throw new JsonDBException(e);
			}
		}
		// This returns the field, not the unwrapped value, so without a factory a context for
		// another instance comes back unchanged.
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

	@Override
	public void startTransaction() throws JsonException {
		// Each transaction call here goes to the session's shared connection and opens it if none
		// is held yet.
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

	@Override
	public void lockDatabase(String name) throws JsonException {
		// Names are lower-cased, so "Sales" and "sales" share one map entry and one lock.
		String lname = name.toLowerCase();
		// A database this session already locked is skipped, so repeated getDatabase calls hold a
		// single read lock.
		if(!databaseLocks.containsKey(lname)) {
			ThreadLock lock = server.getDatabaseLockManager(lname).getReadLock();
			try {
				// Waits up to the server's read lock timeout. A timeout and an interrupt both
				// raise the same JsonDBException, and the lock is then not recorded.
				if(!lock.acquire(server.getReadLockTimeout())) {
					throw new JsonDBException(null, "Cannot acquire a access right lock for database {0}", lname);
				}
			} catch (InterruptedException ex) {
				throw new JsonDBException(null, "Cannot acquire a access right lock for database {0}", lname);
			}
			databaseLocks.put(lname, lock);
		}
	}

	public void releaseLock(String name) throws JsonException {
		String lname = name.toLowerCase();
		ThreadLock lock = databaseLocks.get(lname);
		if(lock!=null) {
			try {
				lock.release();
			} catch(Exception ex) {
				// Ignore
				Platform.log(ex);
			}
			// The entry is removed even when release failed, so the session no longer counts the
			// lock as held.
			databaseLocks.remove(lname);
		}
	}

	public void releaseAllLocks() throws JsonException {
		for(ThreadLock mgr: databaseLocks.values()) {
			try {
				// Each lock is released on its own, so one failure does not keep the rest held.
				mgr.release();
			} catch(Exception ex) {
				// Ignore
				Platform.log(ex);
			}
		}
		databaseLocks.clear();
	}
	
	@Override
	public DatabaseImpl getDatabase(String name) throws JsonException {
		// Uses the instance name the session was created with.
		return getDatabase(name,instanceName);
	}

	@Override
	public DatabaseImpl getDatabase(String name, String instanceName) throws JsonException {
		// Lock the database
		lockDatabase(name);
		// The read lock is already taken here and stays until releaseLock or close.
		_Database dbDef = server.getDatabaseDef(name);
		InstanceImpl instance = server.createInstance(name, instanceName);
		DatabaseImpl db = new DatabaseImpl(this, dbDef, instance);
		// Access is checked only after the lock and instance exist; if access is refused, the read
		// lock stays recorded in this session.
		db.checkAccess();
		return db;
	}
	
	@Override
	public boolean databaseExists(String name) throws JsonException {
		// Asks the SQL context directly, without taking a database lock.
		return _SqlDatabase.sqlDatabaseExists(getSqlContext(), name);
	}
	
	@Override
	public String[] getDatabaseList() throws JsonException {
		return server.getDatabaseList();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void deployDatabase(String name, Object meta, int deployMode) throws JsonException {
		// meta may be a JSON string, a JsonObject or a DatabaseFactory; a string is parsed first
		// and, if that yields a JsonObject, is wrapped in the next step.
		if(meta==null) {
			throw new JsonDBException(null, "DatabaseFactory cannot be null");
		}

		// If the meta is passed as a String, convert it.
		// The object can be a JsonObject at this point, if the object was unmarshalled as such
		if(meta instanceof String) {
			meta = fromJson((String)meta);
		} 
		if(meta instanceof JsonObject) {
			meta = new DatabaseJsonFactory(meta);
		} 
		// If this is still not a DatabaseFactory object, raise an error.
		if(! (meta instanceof DatabaseFactory)) {
			throw new JsonDBException(null, "Invalid DatabaseFactory object {0}", meta.getClass());
		}
		// Check access and deploy the database
		checkManage(name);
		// This session's own read lock would block the write lock that deploy takes
		releaseLock(name);
		// Progress goes to the console, and afterwards this session holds no lock on the database.
		server.deployDatabase(name, (DatabaseFactory)meta, null, deployMode, TaskProgress.CONSOLE_PROGRESS);
	}

	@Override
	public void undeployDatabase(String name) throws JsonException {
		checkManage(name);
		// This session's own read lock would block the write lock that undeploy takes
		releaseLock(name);
		server.undeployDatabase(name,TaskProgress.CONSOLE_PROGRESS);
	}

	@Override
	public _Database getDatabaseMetadata(String name) throws JsonException {
		// Built from the server's definition with no lock or access check.
		return new _Database(server.getDatabaseDef(name));
	}
	
	@Override
	public void resetDatabase(String name) throws JsonException {
		// Unlike deploy, reset keeps this session's read lock on the database and takes it if it
		// is not yet held.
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
	
	private void checkManage(String name) throws JsonException {
		// With security off, nothing is checked. Otherwise the user needs the server's manage
		// right and, for a database whose definition exists and has an ACL, that ACL's manage
		// right as well.
		if(isSecurityEnabled()) {
			// Check if the user has admin rights...
			server.checkManage(getUser());
			
			// If the database already exists, check then that the the user can effectively manage the database...
			_Database db = server.getDatabaseDef(name,false);
			if(db!=null) {
				_DatabaseACL dbACL = db.getACL();
				if(dbACL!=null) {
					boolean b = dbACL.canManage(getUser()); 
					if(!b) {
						throw new JsonDBException(null, "User is not allowed to manager the database {0}", name);				
					}
				}
			}
		}
	}

	@Override
	public String[] getDatabaseInstances(String databaseName) throws JsonException {
		// Instances are read over this session's own connection, which is opened if needed.
		List<String> instances = _SqlDatabase.sqlGetDatabaseInstances(getSqlContext(), getConnection(), databaseName);
		return instances.toArray(new String[instances.size()]);
	}
	
	@Override
	public JsqlCursor openJsqlCursor() throws JsonException {
		return getServer().createJsqlCursor(this);		
	}

	@Override
	public UrlBuilder getUrlBuilder() throws JsonException {
		return server.urlBuilder; // No security!
 	}

	@Override
	public InputStream readAttachment(String database, String store, String unid, String attachmentName) throws JsonException {
		// Opening the database takes its read lock and checks access, and the document is loaded
		// with DOCUMENT_NOREADMARK. The stream is returned open, so the caller closes it.
		Attachment att = getDatabase(database).getStore(store).loadDocument(unid, Base.DOCUMENT_NOREADMARK).getAttachment(attachmentName);
		return att.getInputStream();
	}
	
	// ======================================
	// Server Management functions
	// ======================================

	@Override
	public long getDefaultLockDelay() throws JsonException {
		return getServer().getDefaultLockDelay(); 
	}
	
	@Override
	public String getLockUser() throws JsonException {
		User u = getUser();
		// Anonymous users give null; any other user gives its DN.
		return u.isAnonymous() ? null : u.getDn();
	}


	// ======================================
	// Lower level functions
	// ======================================

	public void markChanges() {
		// Only sets the flag; the server is told later by notifyChanges or close.
		changeOccurred = true;
	}
	
	public void notifyChanges() {
		if(changeOccurred) {
			changeOccurred = false;
			getServer().notifyChanges();
		}
	}
	
	@Override
	public String toString() {
		// Class and session id, as in "class com.pelmerio.jsonstore.sql.impl.full.SessionImpl;3".
		return getClass()+";"+id;
	}

	public String getDBSchema() {
		return getSqlContext().getSchema();
	}
	
	/*
	 * For internal use.
	 */
	@Override
	public LocalFullJsonDBServerImpl getServer() {
		return server;
	}
	
	/*
	 * For internal use.
	 */
	public SqlContext getSqlContext() {
		return getServer().getSqlContext();
	}
	
	/*
	 * For internal use.
	 */
	public SQLBuilder getSQLBuilder() {
		// The builder comes from the driver of the server's SQL context.
		return getSqlContext().getDbDriver().getSQLBuilder();
	}
	
	/*
	 * For internal use.
	 */
	public void resetTransaction() throws JsonDBException {
		try {
			// Any current connection is replaced; an owned one is closed, dropping its pending
			// transaction, while a borrowed one is left open for its owner.
			if (_connection != null) {
				if (!doNotCloseConnection) {
					_connection.close();
				}
				_connection = null;
			}
			_connection = getServer().createConnection();
			// From here the session owns the connection, so close and releaseConnections will
			// close it, even in a system session.
			doNotCloseConnection = false;
		} catch (Exception e) {
			throw new JsonDBException(e);
		}
	}

	/*
	 * For internal use.
	 */
	public SqlConnection getConnection() throws JsonException {
		// Opened on first use, then reused by every later call until release, close or reset.
		if(_connection==null) {
			_connection = server.createConnection(); 
		}
		return _connection;
	}
	
	/*
	 * For internal use.
	 */
	public SqlConnection createConnection() throws JsonException {
		// Opens a new connection on each call, apart from the session's own. The session keeps no
		// reference to it, so the caller closes it.
		return server.createConnection(); 
	}
	
	/*
	 * For internal use.
	 */
	public SqlJsonDriver getJsonDriver() throws JsonException {
		return server.getJsonDriver();
	}
}
