// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.security.acl;

import com.pelmerio.commons.util.AbstractException;

/**
 * Error while reading a user's data.
 */
public class UserException extends AbstractException {

	private static final long serialVersionUID = 1L;

	public UserException(Throwable cause, String msg, Object... params) {
		super(cause, msg, params);
	}
}
