package com.pelmerio.jsonstore.callback;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.jsonstore.Cursor;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;

import java.util.Date;

/**
 * One entry read by a cursor: a document, an index entry or a category.
 */
public interface CursorEntry {

	Session getSession() throws JsonException;

	Database getDatabase() throws JsonException;

	Store getStore() throws JsonException;

	Cursor getCursor() throws JsonException;

	/**
	 * @return the position of the entry in the cursor result
	 */
	int getPosition() throws JsonException;

	/**
	 * @return the index key of the entry, or null
	 */
	Object getKey() throws JsonException;

	/**
	 * @return the JSON value of the entry: the document or the index value
	 */
	Object getJson() throws JsonException;

	double getFtRank() throws JsonException;

	// Document properties
	String getStoreId() throws JsonException;

	/**
	 * Store accepts this value as "id:<docId>" in place of a unid.
	 */
	int getDocId() throws JsonException;

	String getUnid() throws JsonException;

	String getParentUnid() throws JsonException;

	Date getCreationDate() throws JsonException;

	String getCreationUser() throws JsonException;

	Date getLastModificationDate() throws JsonException;

	String getLastModificationUser() throws JsonException;

	Date getUpdateDate() throws JsonException;

	// Hierarchy and categories
	int getHierarchicalLevel() throws JsonException;

	boolean isCategory() throws JsonException;

	int getCategoryCount() throws JsonException;

	int getIndentLevel() throws JsonException;

	// Per user data, as read by the cursor
	boolean isRead() throws JsonException;

	boolean isReadOnly() throws JsonException;

	// Document
	Document loadDocument() throws JsonException;

	/**
	 * @param options DOCUMENT_* options
	 */
	Document loadDocument(int options) throws JsonException;

	/**
	 * @return the entry as a JSON object
	 */
	Object createJsonEntry() throws JsonException;

	/**
	 * Write the properties of the entry into an opened JSON object.
	 */
	void writeEntryProperties(JsonWriter jw) throws JsonException;

	/**
	 * Iterate the entries of a sub-query of the cursor, for this entry.
	 * @return the number of entries
	 */
	int findSubQueryEntries(String name, CursorHandler handler) throws JsonException;

	// Values, read from the JSON value of the entry
	Object get(String fieldName) throws JsonException;

	String getString(String fieldName) throws JsonException;

	int getInt(String fieldName) throws JsonException;

	long getLong(String fieldName) throws JsonException;

	double getDouble(String fieldName) throws JsonException;

	boolean getBoolean(String fieldName) throws JsonException;

	Date getDate(String fieldName) throws JsonException;

	// Urls
	String getDocumentUrl() throws JsonException;

	String getAttachmentUrl(String name) throws JsonException;
}
