// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

/**
 * Licence of the running program. No licence key is installed, so this is the community
 * edition and the checks that read it stay in force.
 */
public class Lic {

	public static boolean isCommunityEdition() {
		return true;
	}
}
