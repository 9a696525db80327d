/*
 * Serves JSON document databases kept as per-database SQL tables behind one SqlContext, creating
 * sessions, caching parsed database definitions and deploying, upgrading or dropping the physical
 * tables. A definition is read from the "DATABASE" design element, cached in _databases under its
 * lower-cased name, and passed to the optional runtime checker when first loaded. Deploy and
 * undeploy take the write lock from the per-name lock manager before touching tables, and call the
 * registry's MetadataEvents query hook before the work and its post hook after it. Deploying
 * compares the stored table, customization and definition versions with those of the factory and
 * customizer; an existing database gets its documents recomputed store by store through
 * DatabaseUpgrader on the deploy connection.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.concurrent.ThreadLock;
import com.pelmerio.commons.concurrent.ThreadLockManager;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.query.QueryParameters;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserContextFactory;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.DateTimePeriod;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.UUIDGenerator;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.Base;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.JsqlCursor;
import com.pelmerio.jsonstore.ServerACL;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.UrlBuilder;
import com.pelmerio.jsonstore.extensions.ChangeListener;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.extensions.MetadataEvents;
import com.pelmerio.jsonstore.impl.AbstractExtensionRegistry;
import com.pelmerio.jsonstore.jsql.JsqlCursorFactory;
import com.pelmerio.jsonstore.local.DatabaseACLFactory;
import com.pelmerio.jsonstore.local.InstanceImpl;
import com.pelmerio.jsonstore.local.LocalDatabase;
import com.pelmerio.jsonstore.meta.DatabaseCustomizer;
import com.pelmerio.jsonstore.meta.DatabaseFactory;
import com.pelmerio.jsonstore.meta.DatabaseRuntimeChecker;
import com.pelmerio.jsonstore.meta._Database;
import com.pelmerio.jsonstore.meta._Index;
import com.pelmerio.jsonstore.meta._Store;
import com.pelmerio.jsonstore.sql.LocalSqlJsonDBServer;
import com.pelmerio.jsonstore.sql.SqlDatabaseCustomizer;
import com.pelmerio.jsonstore.sql.SqlJsonDriver;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.jsonstore.sql.impl.sqlite.SqliteSqlJsonDriver;
import com.pelmerio.jsonstore.sql.query.SqlQuery;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.sql.ddl.DDLOptions;
import com.pelmerio.sql.ddl.MetaDatabase;
import com.pelmerio.sql.drivers.DBDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JsonDB server on a SQL database reached through a {@link SqlContext}.
 */
@SuppressWarnings("nls")
public class LocalFullJsonDBServerImpl implements LocalSqlJsonDBServer {
	
	/**
	 * Distinct ThreadLockManager type, created once per lower-cased database name by
	 * _getDatabaseLockManager; it adds no members of its own.
	 */
	public static class DatabaseThreadLockManager extends ThreadLockManager {
	}
	
	/**
	 * Fixed identity for system sessions; the public createSystemSession passes it with security
	 * off, so checkAccess is never run for it.
	 */
	static User systemUser = new UserImpl("_SystemUser_","Applications System User",null,null);
	/**
	 * Shared fallback that keeps registry non-null, so getServerACL, getDatabaseACLFactory and the
	 * deploy hooks can call it without a null check.
	 */
	static ExtensionRegistry EMPTY_REGISTRY = new AbstractExtensionRegistry();
	
	/**
	 * createSession, getDatabaseDef, deployDatabase and undeployDatabase call checkAvailable,
	 * which throws when this is false.
	 */
	boolean available;
	long readLockTimeout;
	/**
	 * Passed to ThreadLock.acquire by deployDatabase and undeployDatabase; a lock not obtained
	 * within it makes them throw JsonDBException. The read timeout above is only stored and
	 * returned in this class.
	 */
	long writeLockTimeout;
	UrlBuilder urlBuilder;
	/**
	 * Cache of parsed definitions keyed by lower-cased name; getDatabaseDef, _deployDatabase and
	 * _undeployDatabase lock this map itself rather than the server.
	 */
	Map<String, _Database> _databases;
	/**
	 * Lock managers keyed by lower-cased name, created on first request and never removed here;
	 * guarded by the server monitor through the synchronized _getDatabaseLockManager.
	 */
	Map<String, ThreadLockManager> _databaseLocks;
	DatabaseRuntimeChecker databaseChecker;
	/**
	 * Server-wide switch; when false, createSession forces session security off whatever flag the
	 * caller passes.
	 */
	boolean _securityEnabled;
	UserContextFactory userContextFactory;
	JsqlCursorFactory jsqlCursorFactory;
	ExtensionRegistry registry; 
	/**
	 * Kept null while there are no listeners: addChangeListener creates the list and
	 * removeChangeListener sets it back to null once it empties.
	 */
	List<ChangeListener> changeListeners;
	SqlContext sqlContext;
	/**
	 * Number of documents DatabaseUpgrader recomputes between intermediate commits; zero or a
	 * negative value turns intermediate commits off.
	 */
	int commitThreshold = 200;
	/**
	 * Instance with an empty name, returned by getDefaultInstance and used by createInstance when
	 * no instance name is given.
	 */
	InstanceImpl defaultInstance;
	long defaultLockDelay;
	
	public LocalFullJsonDBServerImpl(SqlContext sqlContext) {
		// The context is kept for every SQL call this server makes and is closed by close.
		this.sqlContext = sqlContext;
		
		this._databases = new HashMap<String, _Database>();
		this._databaseLocks = new HashMap<String, ThreadLockManager>();
		this._securityEnabled = true;
		this.registry = EMPTY_REGISTRY;
		this.available = true;
		this.readLockTimeout = 5000;
		this.writeLockTimeout = 5000;
		this.defaultInstance = new InstanceImpl("");
		this.defaultLockDelay = 1800000L; // 30 minutes
	}

	@Override
	public synchronized void close() throws IOException {
		_databases.clear();
		getSqlContext().close();
	}
	
	@Override
	public String toString() {
		return StringUtil.format("SQL, {0}", sqlContext.getConnectionId());
	}

	@Override
	public synchronized ExtensionRegistry getExtensionRegistry() throws JsonException {
		return registry;
	}

	@Override
	public synchronized void setExtensionRegistry(ExtensionRegistry registry) throws JsonException {
		// Passing null restores the shared empty registry instead of storing null.
		this.registry = registry!=null ? registry : EMPTY_REGISTRY;
	}

	@Override
	public synchronized void addChangeListener(ChangeListener listener) throws JsonException {
		if(changeListeners==null) {
			changeListeners = new ArrayList<ChangeListener>();
		}
		changeListeners.add(listener);
	}
	
	@Override
    public void notifyChanges() {
        if ( changeListeners != null ) {
            int count = changeListeners.size();
            for ( int i=0; i<count; i++ ) {
                ChangeListener listener = changeListeners.get(i);
                listener.onDataChanged();
            }
        }
    }

	@Override
	public synchronized void removeChangeListener(ChangeListener listener) throws JsonException {
		if(changeListeners!=null) {
			changeListeners.remove(listener);
			if(changeListeners.isEmpty()) {
				changeListeners = null;
			}
		}
	}
	
	@Override
	public boolean isAvailable() {
		return available;
	}

	@Override
	public void checkAvailable() throws JsonException {
		if(!isAvailable()) {
			throw new JsonDBException(null, "The JSON store server is not currently available");
		}
	}

	@Override
	public long getReadLockTimeout() {
		return readLockTimeout;
	}

	@Override
	public void setReadLockTimeout(long readLockTimeout) {
		this.readLockTimeout = readLockTimeout;
	}

	@Override
	public long getWriteLockTimeout() {
		return writeLockTimeout;
	}

	@Override
	public void setWriteLockTimeout(long writeLockTimeout) {
		this.writeLockTimeout = writeLockTimeout;
	}

	@Override
	public SessionImpl createSession(User user, String instanceName) throws JsonException {
		checkAvailable();
		return createSession(user, instanceName, true);
	}
	
	@Override
	public SessionImpl createSession(User user, String instanceName, boolean securityEnabled) throws JsonException {
		checkAvailable();
		if(!isSecurityEnabled()) {
			securityEnabled = false;
		}
		if(securityEnabled) {
			checkAccess(user);
		}
		SessionImpl session = new SessionImpl(this, user, instanceName, securityEnabled);
		return session;
	}

	@Override
	public UrlBuilder getUrlBuilder() {
		return urlBuilder;
	}

	@Override
	public void setUrlBuilder(UrlBuilder urlBuilder) {
		this.urlBuilder = urlBuilder;
	}

	@Override
	public JsonFactory getJsonFactory() {
		return JsonJavaFactory.instance;
	}

	@Override
	public DatabaseRuntimeChecker getDatabaseChecker() throws JsonException {
		return databaseChecker;
	}

	@Override
	public void setDatabaseChecker(DatabaseRuntimeChecker databaseChecker) {
		this.databaseChecker = databaseChecker;
	}

	@Deprecated
	public void setDatabaseVersion(DatabaseRuntimeChecker databaseChecker) {
		this.databaseChecker = databaseChecker;
	}
	
	@Override
	public boolean hasManageAccess(User user) throws JsonException {
		ServerACL acl = getServerACL();
		if(acl!=null) {
			if(!acl.canManage(user)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean hasAccess(User user) throws JsonException {
		ServerACL acl = getServerACL();
		if(acl!=null) {
			if(!acl.canAccess(user)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isJsonQuerySupported() throws JsonException {
		return true;
	}

	@Override
	public boolean databaseExists(String name) throws JsonException {
		return _SqlDatabase.sqlDatabaseExists(getSqlContext(), name);
	}
	
	@Override
	public String[] getDatabaseList() throws JsonException {
		List<String> list = _SqlDatabase.sqlListDatabases(getSqlContext());
		return list.toArray(new String[list.size()]);
	}
	
	@Override
	public ThreadLockManager getDatabaseLockManager(String databaseName) {
		String name = databaseName.toLowerCase();
		return _getDatabaseLockManager(name);
	}

	
	@Override
	public _Database getDatabaseMetaData(String dbName) throws JsonException {
		_Database dbDef = getDatabaseDef(dbName);
		if(dbDef!=null) {
			return dbDef;
		}
		return null;
	}

	@Override
	public Object loadDesignDocument(String dbName, String instanceId, String id) throws JsonException {
		String _name = dbName.toLowerCase();
		SqlConnection connection = createConnection();
		try {
			return _SqlDatabase.sqlLoadDesignDocument(getJsonFactory(), getSqlContext(), connection, _name, instanceId, id);
		} finally {
			connection.close();
		}
	}

	
	/**
	 * Throwing variant of the lookup below.
	 */
	protected _Database getDatabaseDef(String name) throws JsonException {
		return getDatabaseDef(name,true);
	}
	/**
	 * Looks up the cache, loads from SQL on a miss, runs the checker and caches the result, all
	 * while holding the _databases monitor, so concurrent lookups of any name wait while one
	 * loads. A missing database is not cached and is queried again on the next call; with
	 * exception false it yields null instead of throwing.
	 */
	protected _Database getDatabaseDef(String _name, boolean exception) throws JsonException {
		checkAvailable();

		// Cache keys are always lower-case, matching the keys written by deploy and undeploy.
		String name = _name.toLowerCase();
		synchronized (_databases) {
			_Database dbDef = _databases.get(name);
			if(dbDef!=null) {
				return dbDef;
			}
			
			dbDef = _databases.get(name);
			if(dbDef!=null) {
				return dbDef;
			}
			// loadDatabase can still return null when the DATABASE design element is absent, which
			// is then treated like a missing database.
			if(databaseExists(name)) {
				dbDef = loadDatabase(name);
			}
			if(dbDef==null) {
				if(exception) {
					throw new JsonDBException(null,"The database {0} does not exist, {1}",name,sqlContext.getConnectionId());
				}
				return null;
			}
			// The checker runs before the put, so a checker that throws leaves nothing cached and
			// the next lookup loads and checks again.
			DatabaseRuntimeChecker checker = getDatabaseChecker();
			if(checker!=null) {
				checker.checkDatabase(dbDef);
			}
			_databases.put(name, dbDef);
			return dbDef;
		}
	}
	
	/**
	 * Synchronized on the server so two threads asking for the same name get the same manager.
	 */
	synchronized protected ThreadLockManager _getDatabaseLockManager(String name) {
		ThreadLockManager mgr = _databaseLocks.get(name);
		if(mgr==null) {
			mgr = new DatabaseThreadLockManager();
			_databaseLocks.put(name, mgr);
		}
		return mgr;
	}
	
	/**
	 * Reads and parses the DATABASE design element inside a transaction; commit is reached only
	 * after parsing succeeds, while endTransaction and close run on every path, including the
	 * early null return.
	 */
	protected _Database loadDatabase(String name) throws JsonException {
		SqlConnection connection = createConnection();
		try {
			connection.startTransaction();
			try {
				JsonObject json = _SqlDatabase.sqlLoadDesignElement(getJsonFactory(), getSqlContext(), connection, name, "DATABASE","");
				if(json==null) {
					return null;
				}
				_Database dbDef = new _Database();
				dbDef.fromJson(json);
				// Binds the parsed definition to the lower-cased name it is cached under.
				dbDef._init(name);
				connection.commitTransaction();
				return dbDef;
			} finally {
				connection.endTransaction();
			}
		} finally {
			connection.close();
		}
	}
	
	@Override
	public SqlContext getSqlContext() {
		return sqlContext;
	}
	
	@Override
	public SqlConnection createConnection() throws JsonException {
		return getSqlContext().createConnection();
	}
	
	protected String getConnectionId() throws JsonException {
		return sqlContext.getConnectionId();
	}

	@Override
	public SqlJsonDriver getJsonDriver() throws JsonException {
		// SQLite is the one database with a JSON driver
		if(getSqlContext().getDbDriver().getDatabaseType()==DBDriver.DbType.SQLITE) {
			return SqliteSqlJsonDriver.instance;
		}
		// Any database type other than SQLite ends here with an error naming the type.
		throw new JsonDBException(null, "No JSON driver for database type {0}", getSqlContext().getDbDriver().getDatabaseType());
	}
	
	@Override
	public boolean isSecurityEnabled() {
		return _securityEnabled;
	}
	
	@Override
	public void setSecurityEnabled(boolean securityEnabled) {
		this._securityEnabled = securityEnabled;
	}


	@Override
	public long getDefaultLockDelay() {
		return defaultLockDelay;
	}

	@Override
	public void setDefaultLockDelay(long defaultLockDelay) {
		this.defaultLockDelay = defaultLockDelay;
	}
	
	@Override
	public UserImpl createUser(String dn, String cn, String[] groups, String[] roles) throws JsonException {
		UserImpl user = new UserImpl(dn,cn,groups,roles);
		return user;
	}
	
	@Override
	public ServerACL getServerACL() throws JsonException {
		return getExtensionRegistry().getServerACL();
	}
	
	@Override
	public DatabaseACLFactory getDatabaseACLFactory() throws JsonException {
		return getExtensionRegistry().getDatabaseACLFactory();
	}
	
	@Override
	public UserContextFactory getUserContextFactory() {
		return userContextFactory;
	}
	
	@Override
	public void setUserContextFactory(UserContextFactory userContextFactory) {
		this.userContextFactory = userContextFactory;
	}

	@Override
	public void checkManage(User user) throws JsonException {
		if(!hasManageAccess(user)) {
			throw new JsonDBException(null,"Current user doesn't have manage access to the application");
		}
	}

	@Override
	public void checkAccess(User user) throws JsonException {
		if(!hasAccess(user)) {
			throw new JsonDBException(null,"Current user doesn't have access to the application");
		}
	}

	@Override
	public SessionImpl createSystemSession(String instanceName) throws JsonException {
		return createSession(systemUser, instanceName, false);
	}

	/**
	 * Wraps an existing connection, letting DatabaseUpgrader run document updates inside the
	 * deploy connection's transaction.
	 */
	private SessionImpl createSystemSession(String instanceName, SqlConnection connection) throws JsonException {
		return new SessionImpl(this,systemUser,instanceName,connection);
	}

	@Override
	public void undeployDatabase(String _name, TaskProgress progress) throws JsonException {
		checkAvailable();

		String name = _name.toLowerCase();
		try {
			ThreadLock lock = _getDatabaseLockManager(name).getWriteLock();
			if(!lock.acquire(getWriteLockTimeout())) {
				throw new JsonDBException(null, "Cannot acquire write lock to undeploy database {0}", name);
			}
			try {
				_undeployDatabase(name, progress);
			} finally {
				lock.release();
			}
		} catch(InterruptedException ex) {
			throw new JsonDBException(ex, "Cannot acquire write lock to undeploy database {0}", name);
		}
	}

	/**
	 * Undeploy a database.
	 * @param name database name
	 * @param progress progress implementation
	 * @throws JsonException if there's a JsonDB error
	 */
	protected void _undeployDatabase(String name, TaskProgress progress) throws JsonException {
		// The query hook runs before any table is dropped, so a hook that throws stops the
		// undeploy; the cache entry is removed and the post hook fired only after the drop
		// succeeds. The name is expected lower-cased by the caller.
		MetadataEvents meta = getExtensionRegistry().getMetadataEvents();
		if(meta!=null) {
			meta.queryUndeployDatabase(this,name);
		}
		SqlConnection connection = createConnection();
		try {
			_deletePhysicalDatabase(connection,name);
			synchronized (_databases) {
				_databases.remove(name);
			}
			if(meta!=null) {
				meta.postUnDeployDatabase(this,name);
			}
		} finally {
			connection.close();
		}
	}

	@Override
	public final void deployDatabase(String name, DatabaseFactory factory, DatabaseCustomizer customizer, boolean force, TaskProgress progress) throws JsonException {
		// Other modes are only reachable through the int overload.
		deployDatabase(name, factory, customizer, force ? DEPLOY_FORCE : DEPLOY_REGULAR, progress);
	}
	
	/**
	 * Begins the progress task at most once: callers pass the current flag and store the result,
	 * so the first call begins the task and later calls only return true. The flag also tells the
	 * finally block in _deployDatabase to call endTask.
	 */
	private boolean beginTask(boolean deployed, String name, TaskProgress progress) {
		if(!deployed && progress!=null) {
			progress.beginTask(0,StringUtil.format("Start deploying database {0}",name));
		}
		return true;
	}

	
	@Override
	public void deployDatabase(String _name, DatabaseFactory factory, DatabaseCustomizer _customizer, int deployMode, TaskProgress progress) throws JsonException {
		checkAvailable();

		String name = _name.toLowerCase();
		try {
			ThreadLock lock = _getDatabaseLockManager(name).getWriteLock();
			if(!lock.acquire(getWriteLockTimeout())) {
				throw new JsonDBException(null, "Cannot acquire write lock to deploy database {0}", name);
			}
			try {
				_deployDatabase(name, factory, _customizer, deployMode, progress);
			} finally {
				lock.release();
			}
		} catch(InterruptedException ex) {
			throw new JsonDBException(ex, "Cannot acquire write lock to deploy database {0}", name);
		}
	}
	
	/**
	 * Steps run in a fixed order: query hook, factory validation, optional forced drop, existence
	 * check, stored table, customization and definition version checks, then either a document
	 * upgrade or table creation, and last the cache update and post hook. An equal stored version
	 * returns early, skipping the cache update and the post hook.
	 */
	protected void _deployDatabase(String name, DatabaseFactory factory, DatabaseCustomizer _customizer, int deployMode, TaskProgress progress) throws JsonException {
		MetadataEvents meta = getExtensionRegistry().getMetadataEvents();
		if(meta!=null) {
			meta.queryDeployDatabase(this, name);
		}
		boolean deployed = false;
		// Measured only when progress is given; the finally block reads it only in that case.
		long startTs = 0;
		try {
			if(progress!=null) {
				startTs = System.currentTimeMillis();
			}
			SqlConnection connection = createConnection();
			try {
				boolean newDatabase = false; // flag indicating that the db is created new
				// A non-null customizer must be a SqlDatabaseCustomizer, otherwise this cast
				// throws ClassCastException before any validation runs.
				SqlDatabaseCustomizer customizer = (SqlDatabaseCustomizer)_customizer;
				// Validation
				if(factory==null) {
					throw new JsonDBException(null,"Missing database factory to upgrade database {0}", name);
				}
				// A negative version stops the deploy before any table is dropped, even in force
				// mode; zero is accepted.
				int _version = factory.getDatabaseVersion(name);
				if(_version<0){
					throw new JsonDBException(null,"Missing database version in the factory {0}", name);
				}
				
				// When a force is requested, let's delete everything
				// Some tables my not have been created in the first place.
				if(deployMode==DEPLOY_FORCE) {
					// DEPLOY_FORCE, reached through the boolean overload with force=true, drops
					// every physical table first. The existence check below then sees a new
					// database, and everything is recreated with a new replica id.
					if(progress!=null) {
						deployed = beginTask(deployed, name, progress);
						progress.updateTask(0,StringUtil.format("Delete physical tables, database {0}",name));
					}
					_deletePhysicalDatabase(connection, name);
				}
				
				// Is the database there ?
				if(!_SqlDatabase.sqlDatabaseExists(getSqlContext(),name)) {
					newDatabase = true;
				}

				// Compare the old versus the new databases
				int dbVersion = 0;
				String replicaId;
				boolean newDefinition = false;
				// A new database skips reading the stored definition, so json stays null and the
				// create branch below runs with a fresh replica id.
				JsonObject json = (newDatabase)? null: _SqlDatabase.sqlLoadDesignElement(getJsonFactory(), getSqlContext(), connection, name, "DATABASE","");
				if(json!=null) {
					// Check the JsonDB table schema standard
					int tableVersion = json.getInt("tableVersion");
					// Only TABLE_VERSION is current. A higher stored value is rejected. A lower
					// one goes to _updatePhysicalDatabase, which in this class always throws, so
					// the version is never rewritten on that path.
					if(tableVersion!=TABLE_VERSION) {
						if(tableVersion>TABLE_VERSION) {
							throw new JsonDBException(null,"Database is using a higher table version ({0}) than expected ({1}). Please update your application.", tableVersion, TABLE_VERSION);
						}
						if(progress!=null) {
							deployed = beginTask(deployed, name, progress);
							progress.updateTask(0,StringUtil.format("Upgrading table format from {0} to {1}, database {2}",tableVersion,TABLE_VERSION,name));
						}
						_updatePhysicalDatabase(connection, name, customizer, tableVersion );
						// Now, update the new table setting
						json.putInt("tableVersion", TABLE_VERSION);
						_SqlDatabase.sqlSaveDesignElement(getJsonFactory(), getSqlContext(), connection, name, "DATABASE", name, json);
					}
					
					// Check the user custom tables
					if(customizer!=null) {
						// A stored customization version lower than the customizer's runs the
						// alter statements from the stored version and then saves the new number.
						// Example: stored 2, expected 3, so getAlterStatements gets 2 and
						// tableCustomizationVersion becomes 3.
						int tableCustomizationVersion = json.getInt("tableCustomizationVersion");
						int expected = customizer.getVersion(name);
						if(tableCustomizationVersion!=expected) {
							if(tableCustomizationVersion>expected) {
								throw new JsonDBException(null,"Database is using a higher table customization version ({0}) than expected ({1}). Please update your application.", tableCustomizationVersion, expected);
							}
							if(progress!=null) {
								deployed = beginTask(deployed, name, progress);
								progress.updateTask(0,StringUtil.format("Upgrading table customization version from {0} to {1}, database {2}",tableCustomizationVersion,expected,name));
							}
							_updatePhysicalDatabaseCustom(connection, name, customizer, tableCustomizationVersion );
							// Now, update the new table setting
	                        json.putInt("tableCustomizationVersion", expected);
							_SqlDatabase.sqlSaveDesignElement(getJsonFactory(), getSqlContext(), connection, name, "DATABASE", name, json);
						}
					}
					
					//
					// Now, check the version of the database
					//

					dbVersion = json.getInt("version");
					if(dbVersion==_version) {
						// Nothing to do...
						return;
					}
					// Only DEPLOY_REGULAR refuses a downgrade. Any other mode falls through and
					// stores the factory's lower version. DEPLOY_FORCE does not normally reach
					// this point, because its tables were deleted above.
					if(dbVersion>_version) {
						if(deployMode==DEPLOY_REGULAR) {
							throw new JsonDBException(null, "Cannot downgrade database {0}, version {1} to version {2}",name,dbVersion,_version);
						}
					}
					// An existing database keeps its stored replica id; only a new definition gets
					// a fresh UUID below.
					replicaId = json.getString("replicaId");
				} else {
					replicaId = UUIDGenerator.uuid();
					newDefinition = true;
				}
				
				if(progress!=null) {
					deployed = beginTask(deployed, name, progress);
				}

				// Read the new database definition
				_Database dbDef = factory.loadDatabase(name);
				if(dbDef==null) {
					throw new JsonDBException(null,"Missing database definition {0}", name);
				}
				// Initialize, validate, set dynamic properties
				dbDef._init(name);
				dbDef.validate();
				dbDef.setReplicaId(replicaId);
				dbDef.setTableVersion(TABLE_VERSION);
				dbDef.setTableCustomizationVersion(customizer!=null ? customizer.getVersion(name) : 0);
				
				// Recomputing documents and saving the new definition share one transaction:
				// commitTransaction is reached only when both succeed, and endTransaction runs
				// either way.
				if(!newDefinition) {
					
					if(progress!=null) {
						progress.updateTask(0,StringUtil.format("Upgrading documents version {0} to {1}, database {2}",dbVersion,_version,name));
					}
					
					connection.startTransaction();
					try {
						// The old definition is parsed from the stored JSON, including any version
						// numbers rewritten above.
						_Database oldDbDef = new _Database().fromJson(json);
						DatabaseUpgrader upgrader = new DatabaseUpgrader(progress, dbDef, oldDbDef, connection);
						upgrader.upgrade(_version);
						// Now, update the new definition
						JsonObject dbDefinition = dbDef.asJson(null);
						_SqlDatabase.sqlSaveDesignElement(getJsonFactory(), getSqlContext(), connection, name, "DATABASE", name, dbDefinition);
						
						connection.commitTransaction();
						
					} finally {
						connection.endTransaction();
					}
					
				} else {
					// Create the tables if needed
					if(newDatabase) {
						_createPhysicalDatabase(connection,name,customizer);
					}
					
					
					// And now, update the design element having the definition
					JsonObject dbDefinition = dbDef.asJson(null);
					_SqlDatabase.sqlSaveDesignElement(getJsonFactory(), getSqlContext(), connection, name, "DATABASE", name, dbDefinition);
				}
				
				// And store the cached version for future usage
				synchronized (_databases) {
					_databases.put(name, dbDef);
				}
				
				// Notify the extensions
				if(meta!=null) {
					meta.postDeployDatabase(this,name);
				}
				
			} finally {
				connection.close();
			}
		} finally {
			// Ends the task with the elapsed time, also when the deploy throws after the task
			// began.
			if(progress!=null && deployed) {
				long endTs = System.currentTimeMillis();
				progress.endTask(0,StringUtil.format("Finished deploying database {0}, {1}",name,DateTimePeriod.formatPeriod(endTs-startTs, 's')));
			}
		}
	}

	
	/**
	 * Holds the new and old definitions and the deploy connection for one upgrade; as an inner
	 * class it reads the server's commitThreshold and createSystemSession.
	 */
	private class DatabaseUpgrader {

		private TaskProgress progress;
		private _Database dbDef;
		private _Database oldDbDef;
		private SqlConnection connection;
		
		private DatabaseUpgrader(TaskProgress progress, _Database dbDef, _Database oldDbDef, SqlConnection connection) {
			this.progress = progress;
			this.dbDef = dbDef;
			this.oldDbDef = oldDbDef;
			this.connection = connection;
		}
		
		/**
		 * Upgrade the database
		 * @param version new version
		 * @throws JsonException if there is a JsonDB error
		 */
		private void upgrade(int version) throws JsonException {
			// Since we use the same connection, let's create a system session, which doesn't create
			// a new connection but reuses the current one instead.
			SessionImpl session = createSystemSession(null, connection);
			try {
				DatabaseImpl db = new DatabaseImpl(session,dbDef,getDefaultInstance());
				// Are we updating the documents ?
				boolean dbDocuments = false;
				// A change of document security at database level forces updateDocuments for every
				// surviving store.
				if(dbDef.getDocumentSecurity()!=oldDbDef.getDocumentSecurity()) {
					dbDocuments = true;
				}
				
				// Now, list the stores that have been deleted...
				List<String> deletedStores = listDeletedStores();
				if(!deletedStores.isEmpty()) {
					// Ok, now delete all these stores...
					for(String deletedStore : deletedStores) {
						if(progress!=null) {
							progress.updateTask(0,StringUtil.format("Deleting documents from store {0}, database {1}",deletedStore,db.getId()));
						}
						// Stores absent from the new definition are erased with DELETE_ERASE
						// before the surviving stores are recomputed.
						_SqlDocumentDelete.sqlDeleteStoreByName(db,deletedStore,Base.DELETE_ERASE);
					}
				}

				if(progress!=null) {
					progress.updateTask(0,StringUtil.format("Upgrading database {0}",db.getId()));
				}
				
				// Now, let's process the new stores
				for(_Store newStore : dbDef.getStores()) {
					_Store oldStore = oldDbDef.getStore(newStore.getId());
					if(oldStore==null) {
						continue;
						// This is a new store, do nothing.
					}
					
					// Does this changes the field to update?
					boolean updateDocuments = dbDocuments || newStore.shouldRecalculateDocuments(oldStore);

					boolean updateFields = newStore.shouldRecalculateFields(oldStore);
					boolean updateIndexes = newStore.shouldRecalculateIndexes(oldStore);
					
					if(updateDocuments || updateFields || updateIndexes) {
						// Yes, we need to update this store
						if(progress!=null) {
							progress.notify(StringUtil.format("Update Store {0}, fields={1}, indexes={2}", newStore.getId(), updateFields, updateIndexes));
						}

						// First, count the number of documents!
						int count = _SqlDocumentRead.sqlStoreDocumentCount(db.getStore(newStore.getId()));
						
						// Then, update the documents...
						SqlConnection updateConnection = session.getConnection();
						_DocumentIterator iterator = _SqlDocumentRead.sqlIterateDocuments(db,_SqlDocumentRead.COND_STORE,new String[]{newStore.getId()},0);
						try {
							if(progress!=null) {
								progress.beginTask(count, StringUtil.format("Start recomputing documents, Store {0}",newStore.getId()));
							}
							int i=0;
							while(iterator.next()) {
								// Commits before every commitThreshold-th document, never before
								// the first. Example: threshold 200 and 450 documents give commits
								// at i=200 and i=400, and the last 50 are committed by the
								// deploy's commitTransaction.
								if(commitThreshold>0 && i>0 && (i%commitThreshold)==0) {
									if(progress!=null) {
										progress.updateTask(i, StringUtil.format("Committing document changes, Store {0}",newStore.getId()));
									}
									updateConnection.commitIntermediate();
								}
								DocumentImpl doc = iterator.getDocument();
								// The three flags choose which parts of the document are
								// recomputed; a store reaches this loop only when at least one is
								// true.
								doc.updateRestruct(updateDocuments, updateFields,updateIndexes);
								i++;
							}
						} finally {
							if(progress!=null) {
								progress.endTask(count, StringUtil.format("Done recomputing documents, Store {0}",newStore.getId()));
							}
							// The iterator is closed and the task ended even when a document
							// update throws.
							StreamUtil.close(iterator);
						}
					}
				} // Each Store
			} finally {
				StreamUtil.close(session);
			}
		}

		/**
		 * Compares stores by id only, so a store whose id changed counts as one deleted store plus
		 * one new store.
		 */
		private List<String> listDeletedStores() {
			List<String> deletedStores = new ArrayList<String>();
			for(_Store st: oldDbDef.getStores()) {
				if(dbDef.getStore(st.getId())==null) {
					deletedStores.add(st.getId());
				}
			}
			return deletedStores;
		}
	}
	
	@Override
	public void resetDatabase(String name, String instanceName) throws JsonException {
		_SqlDatabase.sqlResetDatabase(getSqlContext(),name,instanceName);
	}
	
	@Override
	public SqlQuery createSqlQuery(String query, LocalDatabase database, _Index index, int options, QueryParameters params) throws JsonException {
		// The database must be a DatabaseImpl, otherwise the cast throws ClassCastException.
		return new SqlQueryImpl(query,(DatabaseImpl)database,index,options,params);
	}
	

	public boolean isJsqlSupported() throws JsonException {
		return true;
	}
	
	public JsqlCursor createJsqlCursor(Session session) throws JsonException {
		// Loads and instantiates the factory by reflection on first use and reuses it afterwards;
		// any failure is wrapped in JsonDBException and leaves the field null, so the next call
		// tries again.
		if(jsqlCursorFactory==null) {
			try {
				Class<?> factoryClass = Platform.loadGlobalClass("com.pelmerio.jsonstore.sql.jsql.local.LocalJsqlCursorFactory", "com.pelmerio.jsonstore.sql.jsql");
				jsqlCursorFactory = (JsqlCursorFactory)factoryClass.newInstance();
			} catch(Exception e) {
				throw new JsonDBException(e, "Missing JqlCursorFactory - Please make sure that the jsql library is added to your project");
			}
		}
		return jsqlCursorFactory.createJsqlCursor(session);
	}

	@Override
	public InstanceImpl getDefaultInstance() throws JsonException {
		return defaultInstance;
	}

	protected InstanceImpl createInstance(String databaseName, String instanceName) throws JsonException {
		// A null or empty instance name yields the shared default instance; any other name gets a
		// new InstanceImpl on each call.
		if(StringUtil.isNotEmpty(instanceName)) {
			InstanceImpl inst = new InstanceImpl(instanceName);
			return inst;
		} else {
			return getDefaultInstance();
		}
	}



	
	/////////////////////////////////////////////////////////////////
	// Physical SQL tables
	/////////////////////////////////////////////////////////////////
	
	/**
	 * Create a physical database
	 * @param connection {@link SqlConnection} to the database
	 * @param name database name
	 * @param customizer Java implementation to create the tables
	 * @throws JsonException if there is a JsonDB error
	 */
	protected void _createPhysicalDatabase(SqlConnection connection, String name, SqlDatabaseCustomizer customizer) throws JsonException {
		//
		// Data definitions tables
		//
		//  DB_DSG: design elements, one JSON document per design element
		//	DB_DOC: 	documents
		//	DB_STU:		store updates
		//	DB_SEC:		document security entries
		//	DB_SED:		document security entries
		//	DB_DOV:		document field values
		// 	DB_IDX:		index entries
		//	DB_IDV:		index entry field values
		//	DB_ATT:		attachments
		//	DB_BIN:		binary data, by key
		//	DB_LCK:		document locks
		//	DB_REP:     replication
		//	DB_FTS:		full text search
		//	DB_TAG:		document tags
		//	DB_USR:		per user document data
		//
		// The tables are described by DBGenerator and created in the dialect of the context driver
		MetaDatabase db = new DBGenerator(getSqlContext().getDbDriver(), getSqlContext().getSchema(), name).createDatabase();
		try {
			getSqlContext().deploy(db, new DDLOptions());
			
			// Call the customizer
			if(customizer!=null) {
				List<String> custList = new ArrayList<String>();
				customizer.getAlterStatements(custList, null, name, 0);
				for(int i=0; i<custList.size(); i++ ) {
					connection.executeUpdate(custList.get(i));
				}
			}
		} catch(JsonException e) {
			try {
				_deletePhysicalDatabase(connection,name);
			} catch(Exception ex) {
				Platform.log(ex);
			}
			throw e;
		}
	}
	
	/**
	 * Delete physical tables of a database
	 * @param connection {@link SqlConnection} to the database
	 * @param name database name
	 * @throws JsonException if there is a JsonDB error
	 */
	protected void _deletePhysicalDatabase(SqlConnection connection, String name) throws JsonException {
		// Drop all the views
		List<String> views = _SqlDatabase.getAllViews(getSqlContext(), name, true);
		// Views are dropped before any table.
		if(!views.isEmpty()) {
			getSqlContext().deleteViews(views);
		}

		// Drop all tables but put DB_DOC at the end to remove the triggers
		List<String> dbs = _SqlDatabase.getAllTables(getSqlContext(), name, true);
		boolean docTable = false;
		// Tables ending in "_DOC", ignoring case, are skipped in the loop; the DOC table name is
		// then rebuilt from schema and name and dropped last. Example: X_IDX and X_DOC drop X_IDX
		// first, then the table sqlTableName builds for DOC.
		for(int i=0;i<dbs.size();i++) {
			if(!StringUtil.endsWithIgnoreCase(dbs.get(i),"_DOC")) { //$NON-NLS-1$
				connection.executeUpdate("DROP TABLE "+dbs.get(i)); //$NON-NLS-1$
			} else {
				docTable = true;
			}
		}
		if(docTable) {
			connection.executeUpdate("DROP TABLE "+SqlUtils.sqlTableName(getSqlContext().getSchema(), name, "DOC")); //$NON-NLS-1$
		}
	}

	/**
	 * Update the tables to the latest version, for Pelmerio tables.
	 * No upgrade is currently supported: an exception is always raised.
	 * @param connection {@link SqlConnection}
	 * @param name Database name
	 * @param tableVersion current table version
	 * @throws JsonException if there's a JsonDB error
	 */
	protected void _updatePhysicalDatabase(SqlConnection connection, String name, SqlDatabaseCustomizer customizer, int tableVersion ) throws JsonException {

		try {
			// Raise an exception to avoid any kind of change for now
			throw new JsonDBException(null, "The tables have been created with a newer version of Pelmerio (#{0}), and cannot be used with this version (#{1})", 1, tableVersion );
		} catch(Exception e) {
			throw new JsonDBException(e, "Error when creating database {0}", name);
		}
	}
	
	protected void _updatePhysicalDatabaseCustom(SqlConnection connection, String name, SqlDatabaseCustomizer customizer, int tableCustomizationVersion) throws JsonException {
		// Runs the customizer's statements for upgrading from the stored customization version, in
		// list order; any failure is wrapped in JsonDBException with the database name.
		try {
			List<String> ddl = new ArrayList<String>();
			customizer.getAlterStatements(ddl, null, name, tableCustomizationVersion);
			for(int i=0; i<ddl.size(); i++ ) {
				connection.executeUpdate(ddl.get(i));
			}
		} catch(Exception e) {
			throw new JsonDBException(e, "Error when creating database {0}", name);
		}
	}
	


}
