// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

/**
 * Thrown by an operation that is not implemented.
 */
public class NotImplementedException extends UnsupportedOperationException {

	private static final long serialVersionUID = 1L;

	public NotImplementedException() {
		super("Not implemented");
	}
}
