// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

import java.security.SecureRandom;

/**
 * Random identifiers.
 */
public class Random {

	private static final SecureRandom random = new SecureRandom();
	private static long last;

	/**
	 * A positive long id as decimal text: the current time in its high bits and 22 random
	 * bits, never twice the same in one program run.
	 */
	public static synchronized String generateUniqueLongIdAsString() {
		long id = (System.currentTimeMillis()<<22) | random.nextInt(1<<22);
		if(id<=last) {
			id = last+1;
		}
		last = id;
		return Long.toString(id);
	}
}
