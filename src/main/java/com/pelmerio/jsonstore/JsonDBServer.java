package com.pelmerio.jsonstore;

import java.io.Closeable;

/**
 * Pelmerio Server API.
 * <p>
 * The {@link Session} object is the gateway of every Pelmerio database operation.
 */
@SuppressWarnings("javadoc")
public interface JsonDBServer extends Closeable {

	// Alias targeting all the instances
	static final String ALL_INSTANCES="*";
}
