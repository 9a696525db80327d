package com.pelmerio.jsonstore;

import com.pelmerio.commons.concurrent.ThreadLockManager;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserContextFactory;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.jsonstore.extensions.ChangeListener;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.local.DatabaseACLFactory;
import com.pelmerio.jsonstore.local.InstanceImpl;
import com.pelmerio.jsonstore.meta.DatabaseCustomizer;
import com.pelmerio.jsonstore.meta.DatabaseFactory;
import com.pelmerio.jsonstore.meta.DatabaseRuntimeChecker;
import com.pelmerio.jsonstore.meta._Database;

import java.io.IOException;

/**
 * API of the root DB implementation.
 */
@SuppressWarnings("javadoc")
public interface LocalJsonDBServer extends JsonDBServer {
	
	/**
	 * Sequential values 0, 1 and 2, not bit flags: OR-ing DEPLOY_UPDATE with DEPLOY_FORCE gives 3,
	 * which is none of them. They are meant for the int flags overload of deployDatabase.
	 */
	public static final int DEPLOY_REGULAR=0;
	public static final int DEPLOY_UPDATE=1;
	public static final int DEPLOY_FORCE=2;
	
	/**
	 * Compare with Database.getVersion(), which reports the version of the backing table.
	 */
	public static final int TABLE_VERSION=1;
	
	boolean isAvailable() throws JsonException;
	
	@Override
	void close() throws IOException;
	
	ExtensionRegistry getExtensionRegistry() throws JsonException; 
	/**
	 * Replaces the registry returned by getExtensionRegistry.
	 */
	void setExtensionRegistry(ExtensionRegistry r) throws JsonException; 
	
	void addChangeListener(ChangeListener listener) throws JsonException;
	void removeChangeListener(ChangeListener listener) throws JsonException;
	
	/**
	 * Create a system session (no security), with a specific instance.
	 * @param instanceId The instance to use
	 * @return a simple native session without user context
	 */	
	Session createSystemSession(String instanceId) throws JsonException;

	/**
	 * Create a new session
	 * @param userContext User context if any
	 * @return a simple native session with user context
	 */	
	Session createSession(User userContext, String instanceId) throws JsonException;

	/**
	 * Create a new session
	 * @param userContext User context if any
	 * @return a simple native session with user context
	 */	
	Session createSession(User userContext, String instanceId, boolean doCheck) throws JsonException;

	/**
	 * @return the server access control list
	 */
	ServerACL getServerACL() throws JsonException;
	
	/**
	 * Check if the user has server access
	 * @return true, if the user has server access
	 */
	boolean hasAccess(User user) throws JsonException;

	/**
	 * @return true if the user has manage access on the server
	 */
	boolean hasManageAccess(User user) throws JsonException;
	
	/**
	 * @return a DatabaseACLFactory
	 */
	DatabaseACLFactory getDatabaseACLFactory() throws JsonException;
	
	/**
	 * @return a UserContextFactory
	 */
	UserContextFactory getUserContextFactory() throws JsonException;

	/**
	 * @return the read lock timeout
	 */
	long getReadLockTimeout();
	
	/**
	 * Paired with getReadLockTimeout. The setter below is paired with getWriteLockTimeout in the
	 * same way.
	 */
	void setReadLockTimeout(long timeout);

	/**
	 * @return the write lock timeout
	 */
	long getWriteLockTimeout();
	
	void setWriteLockTimeout(long timeout);
	
	/**
	 * Return the list of all databases stored in the JSONDB
	 */
	String[] getDatabaseList() throws JsonException;
	
	/**
	 * @param dbName Name of the database
	 * @return True if the database of this name has been deployed in the backing JSON DB store
	 */
	boolean databaseExists(String dbName) throws JsonException;
	
	/**
	 * @param dbName Name of the database
	 * @return the database meta-data
	 */
	_Database getDatabaseMetaData(String dbName) throws JsonException;
	
	/**
	 * @param dbName Name of the database
	 * @return The lock manager that serializes the access to this database
	 */
	ThreadLockManager getDatabaseLockManager(String dbName);

	/**
	 * Load a design document from a database
	 * 
	 * @param dbName the database on which the action is performed
	 * @param instance the instance of the database
	 * @param unid the UNID of the design document to load
	 * @return the loaded design document as JSON object
	 */
	Object loadDesignDocument(String dbName, String instance, String unid) throws JsonException;
	
	/**
	 * return true if the JSON Database is backed by a database has functional JSON query capabilities 
	 * natively.
	 */
	boolean isJsonQuerySupported() throws JsonException;

	DatabaseRuntimeChecker getDatabaseChecker() throws JsonException;
	
	/**
	 * Install a new database created from the DatabaseFactory.
	 * @param dbName Name of the database
	 * @param factory the factory used to build the database meta-data
	 * @param force Whether the existing physical tables are dropped and the database recreated (DEPLOY_FORCE)
	 * @param progress progress listener
	 */
	void deployDatabase(String dbName, DatabaseFactory factory, DatabaseCustomizer customizer, boolean force, TaskProgress progress) throws JsonException;
	
	/**
	 * The int form takes one DEPLOY_* value. The boolean overload above can only say force or
	 * not, so DEPLOY_UPDATE is reachable only through this one.
	 */
	void deployDatabase(String dbName, DatabaseFactory factory, DatabaseCustomizer customizer, int flags, TaskProgress progress) throws JsonException;
	
	/**
	 * Undeploy a database.
	 * @param dbName Name of the database
	 * @param progress progress listener
	 */
	void undeployDatabase(String dbName, TaskProgress progress) throws JsonException;
	
	/**
	 * Reset a database.
	 * @param dbName Name of the database
	 * @param instanceName Instance to reset, "*" for all of them
	 */
	void resetDatabase(String dbName, String instanceName) throws JsonException;
	
	/**
	 * Returns the concrete InstanceImpl rather than the Instance interface, which ties callers to
	 * the local implementation.
	 */
	InstanceImpl getDefaultInstance() throws JsonException;
	
}
