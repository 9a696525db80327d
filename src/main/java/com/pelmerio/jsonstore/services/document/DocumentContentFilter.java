package com.pelmerio.jsonstore.services.document;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Document;

/**
 * Filter for document content.
 */
public interface DocumentContentFilter {
	/**
	 * Filter access to the document.
	 * @param doc the document to filter
	 */
	void filter(Document doc) throws JsonException;
	
	/**
	 * Update the content of a document.
	 * @param doc the document to update
	 * @param content content of the document
	 */
	void update(Document doc, Object content) throws JsonException;
}
