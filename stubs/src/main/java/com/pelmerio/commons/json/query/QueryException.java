// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query;

import com.pelmerio.commons.json.JsonException;

/**
 * Error while parsing or evaluating a JSON query. Messages take {0}, {1}... placeholders.
 */
public class QueryException extends JsonException {
	private static final long serialVersionUID = 1L;

	public QueryException(Throwable cause, String msg, Object... parameters) {
		super(cause, msg, parameters);
	}
}
