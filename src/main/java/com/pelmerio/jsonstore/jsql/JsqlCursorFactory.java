package com.pelmerio.jsonstore.jsql;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.JsqlCursor;
import com.pelmerio.jsonstore.Session;

/**
 * Creates the JSQL cursors of a local server; loaded by name so that JSQL stays optional.
 */
public interface JsqlCursorFactory {

	/**
	 * The cursor runs in the given session.
	 */
	JsqlCursor createJsqlCursor(Session session) throws JsonException;
}
