// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

import java.sql.SQLException;

/**
 * SQLException with a cause and a message taking {0}, {1}... parameters.
 */
public class SQLExceptionEx extends SQLException {

	private static final long serialVersionUID = 1L;

	public SQLExceptionEx(Throwable cause, String msg, Object... params) {
		super(StringUtil.format(msg, params), cause);
	}
}
