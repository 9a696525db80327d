// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.tasks;

public class TaskException extends Exception {

	private static final long serialVersionUID = 1L;

	public TaskException(Throwable cause) {
		super(cause!=null ? cause.getMessage() : null, cause);
	}
}
