// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.tasks;

/**
 * A unit of work run by the task scheduler.
 */
public abstract class Task<T> {

	public abstract T execute(TaskExecutorContext context) throws TaskException;
}
