package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.util.AbstractException;

/**
 * This exception can be thrown during one of the {@link ReplicationEvents} interface methods to skip the processing of a 
 * specific document (generally in a federated environment).
 */
public class SkipDocumentException extends AbstractException {
	private static final long serialVersionUID = 1L;

	/**
	 * The wrapped exception is kept as the cause of the skip.
	 */
	public SkipDocumentException(Throwable nextException) {
		super(nextException);
	}

	public SkipDocumentException(Throwable nextException, String msg, Object... params) {
		super(nextException, msg, params);
	}
}
