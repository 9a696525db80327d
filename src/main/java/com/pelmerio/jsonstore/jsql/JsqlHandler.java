package com.pelmerio.jsonstore.jsql;

import com.pelmerio.commons.json.JsonException;

/**
 * Receives the rows read by a JSQL cursor.
 */
public interface JsqlHandler {

	/**
	 * @return false to stop the iteration
	 */
	boolean handle(JsqlEntry entry) throws JsonException;
}
