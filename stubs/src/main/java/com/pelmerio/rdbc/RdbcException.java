// Stand-in for the maker's library, written from its callers.
package com.pelmerio.rdbc;

import com.pelmerio.commons.json.JsonException;

/**
 * Error raised by the relational database connectivity layer.
 */
public class RdbcException extends JsonException {
	private static final long serialVersionUID = 1L;

	public RdbcException(Throwable cause) {
		super(cause);
	}
	public RdbcException(Throwable cause, String msg, Object... parameters) {
		super(cause, msg, parameters);
	}
}
