package com.pelmerio.jsonstore.log;

import com.pelmerio.commons.log.Logger;

/**
 * The loggers of the JSON store, named "com.pelmerio.jsonstore.*".
 */
public class JsonStoreLoggers {

	/** Database definitions: existence checks, design elements */
	public static final Logger JSONSTORE_INIT = new Logger("com.pelmerio.jsonstore.init");

	/** Replication targets */
	public static final Logger JSONSTORE_TARGET = new Logger("com.pelmerio.jsonstore.target");

	/** Replication targets on SQL databases */
	public static final Logger JSONSTORE_TARGET_JDBC = new Logger("com.pelmerio.jsonstore.target.jdbc");

	/**
	 * Holds only constants and is never instantiated.
	 */
	private JsonStoreLoggers() {
	}
}
