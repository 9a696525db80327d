/*
 * Declares the API of one store of a database: deleting, counting, creating and loading documents
 * by unid or by an index key, per-user social data (sharing, rating, read marks) and the cursors
 * and indexes that query the store. It extends Base, which declares the DELETE_*, DOCUMENT_* and
 * JSON_* flag constants that QueryParams maps option names to, so the int parameters here are
 * those bit sets.
 */
package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.callback.DocumentHandler;

/**
 * Pelmerio Store.
 * <p>
 * A store is a logical set of documents within a database. A document is named by its unid in
 * the store, or by "id:&lt;docId&gt;".
 */
public interface Store extends Base {

	Session getSession() throws JsonException;

	Database getDatabase() throws JsonException;

	String getId() throws JsonException;

	String getLabel() throws JsonException;

	boolean isFtSearchEnabled() throws JsonException;

	boolean isTaggingEnabled() throws JsonException;

	boolean isReadMarkEnabled() throws JsonException;

	/**
	 * @return true if the documents of this store are not replicated
	 */
	boolean isLocalStore() throws JsonException;

	// Delete
	int deleteDocument(String unid) throws JsonException;

	/**
	 * deleteFlags is a set of Base.DELETE_* bits; QueryParams.DELETE_OPTIONS builds it from text
	 * such as "soft|children" by OR-ing the value of each name, and gives DELETE_NORMAL when the
	 * text is null or blank.
	 */
	int deleteDocument(String unid, int deleteFlags) throws JsonException;

	int deleteAllDocuments() throws JsonException;

	int deleteAllDocuments(int deleteFlags) throws JsonException;

	int deleteAllDocuments(int deleteFlags, long timeoutMs) throws JsonException;

	// Existence and counts
	boolean documentExists(String unid) throws JsonException;

	/**
	 * Takes the same pair of index name and key as loadDocumentByIndex, so it checks the index
	 * entry instead of a unid.
	 */
	boolean documentExistsByIndex(String indexName, Object key) throws JsonException;

	boolean documentDeleted(String unid) throws JsonException;

	int documentCount() throws JsonException;

	IdList getDocuments() throws JsonException;

	int childrenCount(String unid) throws JsonException;

	IdList getChildren(String unid) throws JsonException;

	IdList getSyncSlaves(String unid) throws JsonException;

	// Create and load
	Document newDocument() throws JsonException;

	Document newDocument(String unid) throws JsonException;

	Document loadDocument(String unid) throws JsonException;

	/**
	 * @param options DOCUMENT_* options
	 */
	Document loadDocument(String unid, int options) throws JsonException;

	Document loadDocumentByIndex(String indexName, Object key) throws JsonException;

	Document loadDocumentByIndex(String indexName, Object key, int options) throws JsonException;

	/**
	 * Callback form of loadDocument: the loaded document goes to the DocumentHandler instead of
	 * being returned.
	 */
	void loadDocument(String unid, DocumentHandler handler) throws JsonException;

	void loadDocument(String unid, int options, DocumentHandler handler) throws JsonException;

	void loadDocumentByIndex(String indexName, Object key, DocumentHandler handler) throws JsonException;

	void loadDocumentByIndex(String indexName, Object key, int options, DocumentHandler handler) throws JsonException;

	// Tags
	Object getTags(int maxTags, boolean sortByName) throws JsonException;

	// Social data, per user
	void clearSocialDataCache(String unid) throws JsonException;

	/**
	 * The social-data methods that take a userName act for that user; the count, average and sum
	 * getters take only the unid.
	 */
	boolean isShared(String unid, String userName) throws JsonException;

	void share(String unid, boolean share, String userName) throws JsonException;

	int getShareCount(String unid) throws JsonException;

	int getRate(String unid, String userName) throws JsonException;

	void rate(String unid, int rate, String userName) throws JsonException;

	double getRateAvg(String unid) throws JsonException;

	double getRateSum(String unid) throws JsonException;

	boolean isRead(String unid, String userName) throws JsonException;

	void markRead(String unid, boolean read, String userName) throws JsonException;

	int getReadCount(String unid) throws JsonException;

	// Cursors and indexes
	Cursor openCursor() throws JsonException;

	boolean indexExists(String name) throws JsonException;

	String[] getIndexList() throws JsonException;

	Index getIndex(String name) throws JsonException;
}
