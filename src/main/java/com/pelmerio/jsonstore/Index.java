package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;

/**
 * Pelmerio Index.
 */
public interface Index extends Base {
	/**
	 * @return The store associated with this index
	 */
	Store getStore() throws JsonException;
	
	/**
	 * @return The database associated with this index
	 */
	Database getDatabase() throws JsonException;
	
	/**
	 * @return The session associated with this index
	 */
	Session getSession() throws JsonException;

	/**
	 * @return The indexId associated with this index
	 */
	String getId() throws JsonException;
	
	/**
	 * @return The index label associated with this index
	 */
	String getLabel() throws JsonException;

	/**
	 * Delete all documents matching this index.
	 */
	int deleteAllDocuments() throws JsonException;

	/**
	 * Delete all documents matching this index.
	 */
	int deleteAllDocuments(int deleteFlags) throws JsonException;
	
	/**
	 * Delete all documents matching this index.
	 * 
	 * @param deleteFlags the delete options
	 * @param timeoutMs time out in milliseconds
	 */
	int deleteAllDocuments(int deleteFlags, long timeoutMs) throws JsonException;
	
	/**
	 * For the deleteAllDocuments overloads above, deleteFlags takes DELETE_* values and timeoutMs
	 * is in milliseconds. DELETE_NORMAL is 0.
	 */
	Cursor openCursor() throws JsonException;
}
