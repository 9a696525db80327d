package com.pelmerio.jsonstore.callback;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Document;

import java.util.Map;

/**
 * Computes in Java the entries of an index for a document, in place of the index definition.
 */
public interface DocumentMap {

	/**
	 * Put in entries the key/value pairs to index for this document.
	 */
	void map(Document document, Map<Object,Object> entries) throws JsonException;
}
