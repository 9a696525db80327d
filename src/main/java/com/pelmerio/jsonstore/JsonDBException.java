/*
 * JsonException subtype that may also carry a Type classification next to the cause and message
 * parameters.
 */
package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;

/**
 * JSONDB access exception.
 */
public class JsonDBException extends JsonException {
	private static final long serialVersionUID = 1L;
	/**
	 * Null unless the Type-taking constructor was used; getType callers must handle null.
	 */
	private Type type;
		
	public enum Type {
		DocumentDoesNotExist
	}
	
	public JsonDBException(Throwable t) {
		super(t);
	}
	public JsonDBException(Throwable t, String msg, Object... parameters) {
		super(t, msg, parameters);
	}
	public JsonDBException(Throwable t, Type type, String msg, Object... parameters) {
		super(t, msg, parameters);
		this.type = type;
	}
	
	public Type getType() {
		return type;
	}
}
