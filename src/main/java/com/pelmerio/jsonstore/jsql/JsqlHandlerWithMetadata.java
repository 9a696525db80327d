package com.pelmerio.jsonstore.jsql;

import com.pelmerio.commons.json.JsonException;

/**
 * JSQL handler that is given the column names before the rows.
 */
public interface JsqlHandlerWithMetadata extends JsqlHandler {

	/**
	 * Receives the column names before any row is passed to handle.
	 */
	void columns(String[] columns) throws JsonException;
}
