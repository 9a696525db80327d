// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.concurrent;

import com.pelmerio.commons.util.AbstractException;

/**
 * Error of a DataProcessor.
 */
public class DataProcessorException extends AbstractException {

	private static final long serialVersionUID = 1L;

	public DataProcessorException(Throwable cause) {
		super(cause);
	}

	public DataProcessorException(Throwable cause, String msg, Object... params) {
		super(cause, msg, params);
	}
}
