// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.cmd;

import com.pelmerio.commons.util.StringUtil;

/**
 * Error raised by a console command; its message is shown to the user.
 * It is unchecked: it passes through the commands' JsonException handlers unwrapped (a
 * "Missing database argument" or "not connected" error reaches the user as it is).
 */
public class CommandException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CommandException(Throwable cause, String message, Object... params) {
		super(StringUtil.format(message, params), cause);
	}

	public CommandException(Throwable cause) {
		super(cause!=null ? cause.getMessage() : null, cause);
	}
}
