// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

import java.io.IOException;

/**
 * IOException with a cause and a message taking {0}, {1}... parameters.
 */
public class IOExceptionEx extends IOException {

	private static final long serialVersionUID = 1L;

	public IOExceptionEx(Throwable cause) {
		super(cause!=null ? cause.getMessage() : null, cause);
	}
}
