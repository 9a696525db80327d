package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.jsonstore.meta._Database;

import java.io.Closeable;
import java.io.InputStream;

/**
 * Pelmerio Session.
 * <p>
 * The session is the gateway of every database operation: it carries the user, the instance and
 * the transaction, and gives access to the databases of its server.
 */
public interface Session extends Closeable, Cloneable {

	/**
	 * A new session on the same server, user and instance, with its own connection.
	 */
	Session clone() throws CloneNotSupportedException;

	/**
	 * @return the server that created this session
	 */
	JsonDBServer getServer() throws JsonException;

	/**
	 * Tell the server's change listeners that data changed in this session.
	 */
	void notifyChanges();

	/**
	 * Release the connections held by this session. The session stays usable.
	 */
	void releaseConnections() throws JsonException;

	boolean isRemote() throws JsonException;

	boolean isAsync() throws JsonException;

	JsonFactory getJsonFactory() throws JsonException;

	String toJson(Object value) throws JsonException;

	String toJson(Object value, boolean compact) throws JsonException;

	Object fromJson(String json) throws JsonException;

	/**
	 * @return the user of this session
	 */
	User getUser() throws JsonException;

	boolean isSecurityEnabled() throws JsonException;

	boolean isReadOnly() throws JsonException;

	void setReadOnly(boolean readOnly) throws JsonException;

	// Transactions
	boolean supportTransaction() throws JsonException;

	/**
	 * supportTransaction reports whether the transaction calls below apply to this session.
	 */
	void startTransaction() throws JsonException;

	void commitTransaction() throws JsonException;

	void commitIntermediate() throws JsonException;

	void abortTransaction() throws JsonException;

	void endTransaction() throws JsonException;

	/**
	 * @return the instance this session works on, empty or null for the default one
	 */
	String getInstanceId() throws JsonException;

	// Databases
	Database getDatabase(String name) throws JsonException;

	Database getDatabase(String name, String instanceName) throws JsonException;

	String[] getDatabaseList() throws JsonException;

	boolean databaseExists(String name) throws JsonException;

	/**
	 * Deploy a database.
	 * @param meta the definition: a DatabaseFactory, a JSON object or a JSON string
	 * @param deployMode one of the LocalJsonDBServer.DEPLOY_* values
	 */
	void deployDatabase(String name, Object meta, int deployMode) throws JsonException;

	void undeployDatabase(String name) throws JsonException;

	/**
	 * Returns the same _Database type as LocalJsonDBServer.getDatabaseMetaData, which spells
	 * "MetaData" differently.
	 */
	_Database getDatabaseMetadata(String name) throws JsonException;

	void resetDatabase(String name) throws JsonException;

	/**
	 * Takes one instance name. LocalJsonDBServer.resetDatabase also accepts "*" to reset all
	 * instances.
	 */
	void resetDatabaseInstance(String name, String instanceName) throws JsonException;

	String[] getDatabaseInstances(String name) throws JsonException;

	JsqlCursor openJsqlCursor() throws JsonException;

	/**
	 * @return the builder of document and attachment urls, or null
	 */
	UrlBuilder getUrlBuilder() throws JsonException;

	/**
	 * Takes no instance argument, unlike UrlBuilder.getAttachmentUrl.
	 */
	InputStream readAttachment(String database, String store, String unid, String attachmentName) throws JsonException;
}
