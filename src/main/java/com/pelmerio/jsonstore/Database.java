package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.jsonstore.callback.DocumentHandler;
import com.pelmerio.jsonstore.meta._Database;

import java.util.TimeZone;

/**
 * Pelmerio Database Interface.
 * <p>
 * A database contains a list of logical stores.
 */
public interface Database extends Base {
	
	/**
	 * Every reserved store name begins with "_", the same as Document.SYSTEM_PREFIX.
	 * getStore(String) returns a store whether or not it exists yet, so check storeExists first
	 * when existence matters.
	 */
	String STORE_DEFAULT = "_default";
	String STORE_LOCAL = "_local";
	String STORE_COMMENTS = "_comments";
	String STORE_PROFILE = "_profile";
	String STORE_DESIGN = "_design";
	
	/**
	 * @return The session that owns this database.
	 */
	Session getSession() throws JsonException;

	/**
	 * @return The User context attached to this database
	 */
	User getUserContext() throws JsonException;
	
	/**
	 * @return The instance that owns this database.
	 */
	Instance getInstance() throws JsonException;
	
	/**
	 * @return Get the ID associated to this database instance
	 */
	String getId() throws JsonException;
	
	/**
	 * Return the label configured for this database.
	 * @return The database label
	 */
	String getLabel() throws JsonException;
	
	/**
	 * Get the replica Id of this database
	 */
	String getReplicaId() throws JsonException;
	
	/**
	 * Get the version associated to the backing table
	 */
	int getVersion() throws JsonException;
	
	/**
	 * Get the Java Time Zone format as a String for this database connection.
	 * This string is compatible with the <pre>TimeZone.getTimeZone(String)</pre> 
	 * method of Java.
	 */
	String getTimeZone() throws JsonException;
	
	/**
	 * Get the Java Time Zone of this database connection.
	 */
	TimeZone getJavaTimeZone() throws JsonException;
	
	/**
	 * @return True if this user has read access to the database, false otherwise
	 */
	boolean canReadDocument() throws JsonException;

	/**
	 * @return True if this user has create access to the database, false otherwise
	 */
	boolean canCreateDocument() throws JsonException;
	
	/**
	 * @return True if this user has update access to the database, false otherwise
	 */
	boolean canUpdateDocument() throws JsonException;

	/**
	 * @return True if this user has delete access to the database, false otherwise
	 */
	boolean canDeleteDocument() throws JsonException;

	/**
	 * @return True if the user can manage the database
	 */
	boolean canManage() throws JsonException;

	/**
	 * @return True if replication is allowed on this database, false otherwise
	 */
	boolean isReplicationEnabled() throws JsonException; 
	
	/**
	 * @return True if instances are enabled
	 */
	boolean isInstanceEnabled() throws JsonException; 
	
	/**
	 * @return True if locks with timeout are enabled for all document save/delete
	 */
	boolean isDocumentLockEnabled() throws JsonException;
	
	/**
	 * @return One of the DOCSEC_* values depending on the document security settings.
	 */
	int getDocumentSecurity() throws JsonException; 
	
	/**
	 * return true if the JSON Database is backed by a database has functional JSON query capabilities 
	 * natively.
	 */
	boolean isJsonQuerySupported() throws JsonException;
	
	/**
	 * @return true if this database uses document reader security.
	 */
	boolean hasDocumentReaderSecurity() throws JsonException; 
	
	/**
	 * @return true if this database uses document writer security.
	 */
	boolean hasDocumentWriterSecurity() throws JsonException; 

	/**
	 * return true if the database has full text search enabled.
	 */
	boolean isFtSearchEnabled() throws JsonException;
	
	/**
	 * Update the full text search index of this Database.
	 * @param async if asynchronous
	 */
	void updateFtSearchIndex(boolean async) throws JsonException;
	
	/**
	 * @param name Name of the logical JSON document store to access.
	 * @return True if the store exists, false otherwise
	 */
	boolean storeExists(String name) throws JsonException;
	
	/**
	 * @param name Name of the store
	 * @return Instantiate a store saved on this backend. The store might (or might not) exists yet.
	 */
	Store getStore(String name) throws JsonException;

	/**
	 * @return List the stores defined on this backend as an array of Strings.
	 */
	String[] getStoreList() throws JsonException;
	
	/**
	 * @return Return the number of documents saved in this database.
	 */
	int documentCount() throws JsonException;

	/**
	 * Takes the physical int id from Document.getDocId(), not the string UNID. The
	 * loadDocumentById methods return null for a missing id, while deleteDocumentById ignores it.
	 */
	boolean documentExistsById(int docId) throws JsonException;
	
	/**
	 * Return a new document configured to wrap this backend <code>docId</code>.
	 * 
	 * @param docId the unique ID of the document
	 * @return the requested document or null if the document is not found
	 */
	Document loadDocumentById(int docId) throws JsonException;
	
	/**
	 * Return a new document configured to wrap this backend <code>docId</code>.
	 * 
	 * @param docId the unique ID of the document
	 * @param options DOCUMENT_* options
	 * @return the requested document or null if the document is not found
	 */
	Document loadDocumentById(int docId, int options) throws JsonException;

	/**
	 * Loads the document and passes it to the callback.
	 */
	void loadDocumentById(int docId, DocumentHandler docHandler) throws JsonException;
	
	/**
	 * Loads the document and passes it to the callback.
	 */
	void loadDocumentById(int docId, int options, DocumentHandler docHandler) throws JsonException;
	
	/**
	 * Delete the requested doc from the Pelmerio storage. If the document does
	 * not exists it is ignored.
	 */
	int deleteDocumentById(int docId) throws JsonException;
	
	/**
	 * Delete the requested doc from the Pelmerio storage with some options. If the document does
	 * not exists it is ignored.
	 * @param docId the unique document id
	 * @param deleteFlags delete options
	 */
	int deleteDocumentById(int docId, int deleteFlags) throws JsonException;

	/**
	 * Delete all documents of this database.
	 */
	int deleteAllDocuments() throws JsonException;
	
	/**
	 * Delete all the documents of this database, with some delete options
	 * @param deleteFlags delete options
	 * @return the number of documents deleted
	 */
	int deleteAllDocuments(int deleteFlags) throws JsonException;
	
	/**
	 * Delete all the documents of this database, with some delete options, and a timeout
	 * @param deleteFlags delete options 
	 * @param timeoutMs The timeout in milliseconds
	 * @return the number of documents deleted
	 */
	int deleteAllDocuments(int deleteFlags, long timeoutMs) throws JsonException;

	/**
	 * All lock methods key on the physical int docId, not the UNID.
	 */
	String getDocumentLockUser(int docId) throws JsonException;
	
	/**
	 * This form takes no timeout. The overload below takes timeoutMs, in milliseconds, as
	 * deleteAllDocuments(int, long) does.
	 */
	void lockDocument(int docId) throws JsonException;
	
	void lockDocument(int docId, long timeoutMs) throws JsonException;

	/**
	 * Releases the lock taken by lockDocument. Document.save with SAVE_KEEPLOCK keeps the lock
	 * after saving, so a later unlock is still needed.
	 */
	void unlockDocument(int docId) throws JsonException;

	/**
	 * Open a cursor on this database.
	 * @return an instance of {@link Cursor}
	 */
	Cursor openCursor() throws JsonException;
	
	/**
	 * Return the last instance document update date seen in a replication by the source instance
	 * @param sourceReplica name of the source replica
	 * @return Last instance update date
	 */
	long getReplicationDate(String sourceReplica, String tag) throws JsonException;
	
	/**
	 * Return meta-data about the database
	 */
	_Database getMetadata() throws JsonException;
	
	/**
	 * Return meta-data about the database in JSON format.
	 */
	Object getJsonMetadata() throws JsonException;
}
