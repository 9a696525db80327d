// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.cmd;

import com.pelmerio.commons.util.StringUtil;

/**
 * Error raised by a console command; its message is shown to the user.
 */
public class CommandException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandException(Throwable cause, String message, Object... params) {
		super(StringUtil.format(message, params), cause);
	}

	public CommandException(Throwable cause) {
		super(cause!=null ? cause.getMessage() : null, cause);
	}
}
