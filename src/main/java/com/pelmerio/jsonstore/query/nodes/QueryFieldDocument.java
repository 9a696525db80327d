/*
 * Supplies values for "@" query fields, looked up without the prefix.
 */
package com.pelmerio.jsonstore.query.nodes;

import com.pelmerio.commons.json.JsonException;

public interface QueryFieldDocument {
	Object getQueryFieldValue(String name) throws JsonException;
}
