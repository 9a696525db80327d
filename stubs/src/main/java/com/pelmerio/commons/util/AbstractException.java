// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

/**
 * Base of the checked exceptions with a cause and a message taking {0}, {1}... parameters.
 */
public abstract class AbstractException extends Exception {

	private static final long serialVersionUID = 1L;

	public AbstractException(Throwable cause) {
		super(cause!=null ? cause.getMessage() : null, cause);
	}

	public AbstractException(Throwable cause, String msg, Object... params) {
		super(StringUtil.format(msg, params), cause);
	}

	/** The messages of the exception and of its causes, one a line. */
	public static String getStackedMessages(Throwable t) {
		StringBuilder b = new StringBuilder();
		for(Throwable e=t; e!=null; e=e.getCause()) {
			String m = e.getMessage();
			if(StringUtil.isNotEmpty(m)) {
				if(b.length()>0) {
					b.append('\n');
				}
				b.append(m);
			}
			if(e.getCause()==e) {
				break;
			}
		}
		return b.toString();
	}
}
