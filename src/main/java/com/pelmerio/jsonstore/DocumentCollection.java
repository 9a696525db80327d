package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.callback.DocumentHandler;

/**
 * Collection of documents.
 * <p>
 */
@SuppressWarnings("javadoc")
public interface DocumentCollection extends Base {
	/**
	 * Optimized count. Only returns the document count.
	 * It might be possible to count without accessing the document table!
	 * 
	 * @return the number of document
	 * @see #findDocuments(DocumentHandler)
	 */
	int count() throws JsonException;
	
	/**
	 * Iterate over the list of documents of this collection.
	 * 
	 * @return the number of documents
	 * @see #count()
	 */
	int findDocuments(DocumentHandler docHandler) throws JsonException;
	
	/**
	 * Iterate over the list of documents of this collection
	 * @param options Document options
	 * @return the number of documents
	 * @see #count()
	 */
	int findDocuments(int options, DocumentHandler docHandler) throws JsonException;
}
