package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.io.Content;

import java.util.Date;
import java.util.Map;

/**
 * Pelmerio Document.
 * <p>
 * The document is a live JSON representation of the data moved between the Databases and the application.
 */
@SuppressWarnings("javadoc")
public interface Document extends Base {

	/**
	 * Name used for the content attachment of design documents.
	 */
	static final String DESIGN_ATTACHMENT_NAME = "content";
	/**
	 * Every SYSTEM_* property name starts with this prefix, so an application property whose name
	 * starts with "_" can collide with one of them.
	 */
	static final String SYSTEM_PREFIX = "_";
	static final String SYSTEM_READERS = "_readers";
	static final String SYSTEM_WRITERS = "_writers";
	static final String SYSTEM_EREADERS = "_ereaders";
	static final String SYSTEM_EWRITERS = "_ewriters";
	static final String SYSTEM_TAGS = "_tags";
	static final String SYSTEM_PARENTID = "_parentid";
	static final String SYSTEM_SYNCMASTERID = "_syncmasterid";
	static final String SYSTEM_CALCFIELDS = "_calcfields";
	/**
	 * "__meta" also starts with SYSTEM_PREFIX. The SYSTEM_META_* names below carry no prefix.
	 */
	static final String SYSTEM_META_FIELD = "__meta";
	static final String SYSTEM_META_CDATE = "cdate";
	static final String SYSTEM_META_CUSER = "cuser";
	static final String SYSTEM_META_MDATE = "mdate";
	static final String SYSTEM_META_MUSER = "muser";
	static final String SYSTEM_META_REPLICAID = "replicaId";
	static final String SYSTEM_META_SEQID = "seqId";
	static final String SYSTEM_META_UPDATEID = "updateId";
	static final String SYSTEM_META_CHANGES = "changes";
	
	/**
	 * Return the session associated to this document.
	 */
	Session getSession() throws JsonException;
	
	/**
	 * Return the database owning this document 
	 */
	Database getDatabase() throws JsonException;
	
	/**
	 * Return the store owning this document 
	 */
	Store getStore() throws JsonException;
	
	/**
	 * Return the physical Unique ID of this document in the Database
	 */
	int getDocId() throws JsonException;
	
	/**
	 * Return the logical ID of this document (set by the application)
	 */
	String getUnid() throws JsonException;
	
	/**
	 * Replica ID
	 */	
	String getReplicaId() throws JsonException;
	
	/**
	 * Date created
	 */
	Date getCreationDate() throws JsonException;

	/**
	 * Creation user (Canonical Name)
	 */
	String getCreationUser() throws JsonException;
	
	/**
	 * Last modification date
	 */
	Date getLastModificationDate() throws JsonException;

	/**
	 * Last editor
	 */
	String getLastModificationUser() throws JsonException;
	
	/**
	 * A separate value from getLastModificationDate(). SAVE_NOTOUCH and DELETE_NOTOUCH leave the
	 * modified date unchanged.
	 */
	Date getUpdateDate() throws JsonException;
	
	/**
	 * Return an unique ETag for this document.
	 * 
	 * @return A unique ETag for this document
	 */
	String getETag() throws JsonException;
	
	String getChanges() throws JsonException;
	
	/**
	 * Record Unique ID in the database
	 */
	int getSeqId() throws JsonException;

	/**
	 * Increment at each update
	 */
	int getUpdateId() throws JsonException;

	/**
	 * The parent is held as a UNID string. setParentUnid and setParent both return this Document
	 * for chaining; one takes the UNID and the other takes a Document.
	 */
	String getParentUnid() throws JsonException;
	
	Document setParentUnid(String parentUnid) throws JsonException;
	
	Document getParent() throws JsonException;
	
	Document setParent(Document parent) throws JsonException;
	
	/**
	 * Same pattern as the parent accessors. getSyncSlaves lists the other side of the link, and
	 * DELETE_SYNCSLAVES deletes those documents along with this one.
	 */
	String getSyncMasterUnid() throws JsonException;
	
	Document setSyncMasterUnid(String syncMasterUnid) throws JsonException;
	
	Document getSyncMaster() throws JsonException;
	
	Document setSyncMaster(Document master) throws JsonException;
	
	/**
	 * childrenCount gives the number of children, and getChildren gives their physical ids.
	 * DELETE_CHILDREN deletes those documents along with this one.
	 */
	int childrenCount() throws JsonException;
	
	IdList getChildren() throws JsonException;

	IdList getSyncSlaves() throws JsonException;
	
	/**
	 * Return true if this document is newly created, false if this is an existing JSON entry.
	 */
	boolean isNewDocument() throws JsonException;

	/**
	 * Save this Document in the Database, throw an exception in case of error.
	 * @return this document
	 * @see #save(int)
	 */
	Document save() throws JsonException;

	/**
	 * Save this Document in the Database, throw an exception in case of error.
	 * @return this document
	 */
	Document save(int saveFlags) throws JsonException;
	
	/**
	 * Delete this document from the database, but do not remove it from memory.
	 * @see #deleteDocument(int)
	 */
	int deleteDocument() throws JsonException;
	
	/**
	 * Delete this document from the database, with some delete options.
	 * @param deleteFlags delete options 
	 */
	int deleteDocument(int deleteFlags) throws JsonException;

	
    /**
     * getRateAvg and getRateSum return doubles while rate(int) takes an int, so an average is not
     * truncated. For example, ratings 3 and 4 average to 3.5.
     */
    boolean isShared() throws JsonException;
    Document share(boolean share) throws JsonException;
    int getShareCount() throws JsonException;
    int getRate() throws JsonException;
    Document rate(int rate) throws JsonException;
    double getRateAvg() throws JsonException;
    double getRateSum() throws JsonException;
    
    /**
     * DOCUMENT_NOREADMARK and SAVE_NOREAD leave read marks untouched, and Cursor.markAllRead
     * changes them in bulk.
     */
    boolean isRead() throws JsonException;
	Document markRead(boolean marked) throws JsonException;
	int getReadCount() throws JsonException;
	
	/**
	 * Returns true if this user does not have write access to the document, false otherwise
	 */
	boolean isReadOnly() throws JsonException;
	
	/**
	 * @return True if this user has update access to the document, false otherwise.
	 */
	boolean canUpdateDocument() throws JsonException;
	
	/**
	 * @return True if this user has delete access to the document, false otherwise.
	 */
	boolean canDeleteDocument() throws JsonException;
	
	//========================================================================
	// Data
	//========================================================================
	
	/**
	 * @return The raw content of this document as returned by the back end or set by the application.
	 */
	Object getJson() throws JsonException;
	
	/**
	 * @return The raw content of this document as a JSON String.
	 */
	String getJsonString() throws JsonException;
	
	/**
	 * @return The raw content of this document as a JSON String.
	 */
	String getJsonString(boolean format) throws JsonException;
	
	/**
	 * Update this document with a new JSON object.
	 */
	Document setJson(Object json) throws JsonException;
	
	/**
	 * Update this document with a new JSON string.
	 */
	Document setJsonString(String json) throws JsonException;
	
	/**
	 * Return a property from the data of the document
	 * @param name property name
	 */
	Object getProperty(String name) throws JsonException;

	/**
	 * Return all the properties from the data of the document
	 */
	Map<String,Object> getPropertyMap() throws JsonException;

	/**
	 * Return true if the document data has a property named <code>name</code>.
	 * @param name property name
	 */
	boolean has(String name) throws JsonException;

	/**
	 * Return a property from the data of the document
	 * @param name property name
	 */
	Object get(String name) throws JsonException;

	/**
	 * Set a property in this document.
	 * @param name property name
	 * @param value property value
	 */
	Document set(String name, Object value) throws JsonException;
	
	/**
	 * Remove a property from this document.
	 * @param name property name
	 */
	Document remove(String name) throws JsonException;

	/**
	 * getInt, getLong, getDouble and getBoolean return primitives, so a missing property cannot
	 * come back as null. Call has(name) first to tell a missing value from a stored 0 or false.
	 */
	String getString(String id) throws JsonException;

	int getInt(String id) throws JsonException;

	long getLong(String id) throws JsonException;

	double getDouble(String id) throws JsonException;

	boolean getBoolean(String id) throws JsonException;

	Date getDate(String id) throws JsonException;
	
	Object jsonPath(String expr) throws JsonException;

	//========================================================================
	// Attachments
	//========================================================================
	
	/**
	 * Return the number of attachments.
	 * @return the number of attachments
	 */
	int getAttachmentCount() throws JsonException;
	
	/**
	 * Return the list of attachments.
	 * @return the list of attachments
	 */
	Attachment[] getAttachments() throws JsonException;
	
	/**
	 * @param name name of the attachment
	 * @return the attachment with this name on the document or null
	 */
	Attachment getAttachment(String name) throws JsonException;
	
	/**
	 * Check if an attachment exists with the given name.
	 * @param name name of the attachment
	 * @return true if the attachment exists
	 */
	boolean attachmentExists(String name) throws JsonException;
	
	/**
	 * Attach a new attachment content to this document.
	 * @param name The name of the attachment
	 * @param content the value of the attachment
	 */
	Attachment createAttachment(String name, Content content) throws JsonException;
	
	/**
	 * Remove all the attachments attached to this document.
	 */
	Document deleteAllAttachments() throws JsonException;
	
	/**
	 * Convert this document into a JSON hierarchy containing the JSON representation of the document.
	 * @param flags JSON_* flags to control the JSON generated
	 */
	Object asJson(int flags) throws JsonException;
	
	/**
	 * Update this document from a JSON object.
	 * @return this document
	 */
	Document updateJson(Object json) throws JsonException;
	
	/**
	 * Return a url targeting this document.
	 */
	String getDocumentUrl() throws JsonException;
	
	/**
	 * Return a url targeting an attachment of this document.
	 * @param name the name of an attachment
	 */
	String getAttachmentUrl(String name) throws JsonException;
	
	/**
	 * Takes all attachment URLs local to the document and replaces them with the full URL path.
	 */
	Document convertAttachmentUrlsForDisplay() throws JsonException;
	
	/**
	 * Takes all full attachment URLs of the document and replaces them with the local URL.
	 */
	Document convertAttachmentUrlsForStorage() throws JsonException;
}
