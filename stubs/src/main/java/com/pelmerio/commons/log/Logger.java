// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.log;

import java.util.logging.Level;

import com.pelmerio.commons.util.StringUtil;

/**
 * A named logger; messages take {0}, {1}... parameters. It hands on to java.util.logging:
 * debug is FINE, trace FINER, warn WARNING, so the levels are set through the JDK logging
 * settings.
 */
public class Logger {

	private final java.util.logging.Logger logger;

	public Logger(String name) {
		this.logger = java.util.logging.Logger.getLogger(name);
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}
	public boolean isTraceEnabled() {
		return logger.isLoggable(Level.FINER);
	}
	public boolean isWarnEnabled() {
		return logger.isLoggable(Level.WARNING);
	}

	public void debug(String msg, Object... params) {
		log(Level.FINE, msg, params);
	}
	/** Short for debug. */
	public void d(String msg, Object... params) {
		log(Level.FINE, msg, params);
	}
	public void trace(String msg, Object... params) {
		log(Level.FINER, msg, params);
	}
	public void warn(String msg, Object... params) {
		log(Level.WARNING, msg, params);
	}

	private void log(Level level, String msg, Object... params) {
		if(logger.isLoggable(level)) {
			logger.log(level, StringUtil.format(msg, params));
		}
	}
}
