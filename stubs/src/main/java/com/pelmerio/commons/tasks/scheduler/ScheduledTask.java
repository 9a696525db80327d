// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.tasks.scheduler;

import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskException;

import java.util.Date;

/**
 * A task with its parameters and its timing, as handled by the TaskScheduler.
 */
public interface ScheduledTask {

	Task<?> getTask();

	/**
	 * Computes the next execution date from the earliest date allowed.
	 */
	void computeNextExecutionDate(Date minDate);

	/**
	 * @return the next execution date, null when the task is not to run again
	 */
	Date getNextExecutionDate();

	/**
	 * Marks the task pending if it was not; false when a run is already pending.
	 */
	boolean lockExecutionPending();

	void setExecutionPending(boolean executionPending);

	Object execute() throws TaskException;
}
