/*
 * Subtype of JsonDBException; both constructors only forward the cause, message and its parameters
 * to the parent.
 */
package com.pelmerio.jsonstore;

/**
 * JSON database access exception 
 */
public class JsonDBAccessException extends JsonDBException {
	private static final long serialVersionUID = 1L;
	
	public JsonDBAccessException(Throwable t) {
		super(t);
	}
	public JsonDBAccessException(Throwable t, String msg, Object... parameters) {
		super(t, msg, parameters);
	}
}
