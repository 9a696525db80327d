// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

/**
 * Glob patterns: '*' matches any run of characters, '?' any one character. Letters are
 * compared ignoring case.
 */
public class StringPattern {

	/** 0 when the whole string matches the pattern, 1 when it does not. */
	public static int match(String pattern, String s) {
		return matches(pattern.toLowerCase(), 0, s.toLowerCase(), 0) ? 0 : 1;
	}

	private static boolean matches(String p, int pi, String s, int si) {
		int star = -1, mark = 0;
		while(si<s.length()) {
			if(pi<p.length() && (p.charAt(pi)=='?' || p.charAt(pi)==s.charAt(si))) {
				pi++;
				si++;
			} else if(pi<p.length() && p.charAt(pi)=='*') {
				star = pi++;
				mark = si;
			} else if(star>=0) {
				pi = star+1;
				si = ++mark;
			} else {
				return false;
			}
		}
		while(pi<p.length() && p.charAt(pi)=='*') {
			pi++;
		}
		return pi==p.length();
	}
}
