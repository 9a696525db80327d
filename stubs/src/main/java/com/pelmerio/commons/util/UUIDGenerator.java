// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

import java.util.UUID;

/**
 * Unique ids.
 */
public class UUIDGenerator {

	/** A random UUID as 32 upper case hex digits. */
	public static String uuid() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
