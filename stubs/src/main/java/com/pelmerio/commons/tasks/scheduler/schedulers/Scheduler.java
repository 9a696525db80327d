// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.tasks.scheduler.schedulers;

import java.util.Date;

/**
 * Tells when a scheduled task runs next.
 */
public interface Scheduler {

	/**
	 * @return the next execution date at or after minDate, or null for no more execution
	 */
	Date getNextExecutionDate(Date minDate);
}
