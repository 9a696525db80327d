/*
 * Factory that returns a new JsqlCursorImpl bound to the given session on every call and keeps no
 * state between calls.
 */
package com.pelmerio.jsonstore.sql.jsql.local;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.JsqlCursor;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.jsql.JsqlCursorFactory;

public class LocalJsqlCursorFactory implements JsqlCursorFactory {

    public LocalJsqlCursorFactory() {
    }
    
    @Override
	public JsqlCursor createJsqlCursor(Session session) throws JsonException {
    	return new JsqlCursorImpl(session);
    }
    
}
