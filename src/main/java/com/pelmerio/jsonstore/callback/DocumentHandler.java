package com.pelmerio.jsonstore.callback;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Document;

/**
 * Receives the documents read by a collection or a cursor.
 */
public interface DocumentHandler {

	/**
	 * @return false to stop the iteration
	 */
	boolean handle(Document document) throws JsonException;
}
