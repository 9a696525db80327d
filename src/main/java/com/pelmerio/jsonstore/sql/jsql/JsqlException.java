/*
 * Exception type for the JSQL layer; both constructors pass their arguments unchanged to
 * JsonDBException.
 */
package com.pelmerio.jsonstore.sql.jsql;

import com.pelmerio.jsonstore.JsonDBException;

/**
 * Exception thrown by JSQL.
 *
 */
public class JsqlException extends JsonDBException {

	public JsqlException(Throwable t) {
		super(t);
	}

	public JsqlException(Throwable t, String msg, Object ... parameters ) {
		super(t, msg, parameters);
	}
	
}
