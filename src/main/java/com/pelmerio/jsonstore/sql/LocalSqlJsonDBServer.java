/*
 * Extends the local JsonDB server with everything that keeps its databases in SQL tables: the SQL
 * context and its connections, the JSON driver, the URL builder and JSON factory, and the settings
 * for security, the user context factory and the default lock delay. It also adds access checks
 * for users and compiles JSON queries into SQL for a database or one of its indexes. Setters and
 * getters come in pairs for the URL builder, the security flag and the lock delay.
 */
package com.pelmerio.jsonstore.sql;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.query.QueryParameters;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserContextFactory;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.UrlBuilder;
import com.pelmerio.jsonstore.local.LocalDatabase;
import com.pelmerio.jsonstore.meta.DatabaseRuntimeChecker;
import com.pelmerio.jsonstore.meta._Index;
import com.pelmerio.jsonstore.sql.query.SqlQuery;
import com.pelmerio.rdbc.SqlConnection;

/**
 * Local JsonDB server keeping its databases in SQL tables.
 */
public interface LocalSqlJsonDBServer extends LocalJsonDBServer {

	void notifyChanges();

	void checkAvailable() throws JsonException;

	UrlBuilder getUrlBuilder();

	void setUrlBuilder(UrlBuilder urlBuilder);

	JsonFactory getJsonFactory();

	void setDatabaseChecker(DatabaseRuntimeChecker databaseChecker);

	boolean isSecurityEnabled();

	void setSecurityEnabled(boolean securityEnabled);

	/**
	 * DatabaseImpl.lockDocument(int) takes its delay from its session's getDefaultLockDelay when
	 * no delay is given.
	 */
	long getDefaultLockDelay();

	void setDefaultLockDelay(long defaultLockDelay);

	User createUser(String dn, String cn, String[] groups, String[] roles) throws JsonException;

	void setUserContextFactory(UserContextFactory userContextFactory);

	void checkManage(User user) throws JsonException;

	void checkAccess(User user) throws JsonException;

	/**
	 * The context gives connections and table and view management, as described in
	 * LocalSqlContext.
	 */
	LocalSqlContext getSqlContext();

	SqlConnection createConnection() throws JsonException;

	SqlJsonDriver getJsonDriver() throws JsonException;

	/**
	 * Compiles a JSON query into SQL for the database, or for one of its indexes.
	 */
	SqlQuery createSqlQuery(String query, LocalDatabase database, _Index index, int options, QueryParameters params) throws JsonException;
}
