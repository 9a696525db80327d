// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.log;

import java.text.SimpleDateFormat;

/**
 * Log services' shared settings.
 */
public abstract class AbstractLogService {

	/** The date format of log entries, one per thread as SimpleDateFormat is not thread safe. */
	public static final ThreadLocal<SimpleDateFormat> LOG_DATE = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
}
