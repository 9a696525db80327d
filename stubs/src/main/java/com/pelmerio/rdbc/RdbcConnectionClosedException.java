// Stand-in for the maker's library, written from its callers.
package com.pelmerio.rdbc;

/**
 * Raised when the underlying connection is lost or closed.
 */
public class RdbcConnectionClosedException extends RdbcException {
	private static final long serialVersionUID = 1L;

	public RdbcConnectionClosedException(Throwable cause, String msg, Object... parameters) {
		super(cause, msg, parameters);
	}
}
