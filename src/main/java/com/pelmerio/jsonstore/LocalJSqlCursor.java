package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;

/**
 * Local JSQL cursor that can run a native query.
 */
public interface LocalJSqlCursor extends JsqlCursor {
	/**
	 * Returns LocalJSqlCursor rather than JsqlCursor, so a chain started here keeps access to this
	 * method.
	 */
	LocalJSqlCursor nativeQuery(String nativeQuery) throws JsonException;
}
