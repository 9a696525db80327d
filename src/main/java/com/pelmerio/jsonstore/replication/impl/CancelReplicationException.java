/*
 * A JsonDBException that also implements CancelProcessingException, so a stopped replication can
 * be told apart by that type. Both constructors pass straight to the parent.
 */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.util.CancelProcessingException;
import com.pelmerio.jsonstore.JsonDBException;

public class CancelReplicationException extends JsonDBException implements CancelProcessingException {
	private static final long serialVersionUID = 1L;

	public CancelReplicationException(Throwable nextException) {
		super(nextException);
	}

	public CancelReplicationException(Throwable nextException, String msg, Object... params) {
		super(nextException, msg, params);
	}
}
