package com.pelmerio.jsonstore.impl;

import java.security.SecureRandom;
import java.util.Date;

/**
 * Helpers shared by the store implementations: time stamps, update ids and the replication
 * change strings.
 * <p>
 * A change string is the chain of the changes a document went through, each change being a token
 * of CHANGE_LENGTH characters appended at each update. A document whose chain starts with the
 * chain of another copy is a later version of it.
 */
public class _Utils {

	public static final int CHANGE_LENGTH = 8;
	/** Longest change string kept; the oldest changes are dropped beyond it. */
	public static final int MAX_CHANGES_LENGTH = 32000;

	private static final SecureRandom random = new SecureRandom();
	private static final char[] DIGITS = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();

	public static long nowTime() {
		return System.currentTimeMillis();
	}

	public static Date now() {
		return new Date(nowTime());
	}

	/**
	 * @return a new random, positive, update id
	 */
	public static int newUpdateId() {
		// nextInt gives 0 to MAX_VALUE-2, so the id is always from 1 to MAX_VALUE-1, never 0 or
		// negative.
		return random.nextInt(Integer.MAX_VALUE-1)+1;
	}

	public static String intAsString(long value) {
		return Long.toString(value);
	}

	/**
	 * @return a new change token
	 */
	public static String newChange() {
		char[] c = new char[CHANGE_LENGTH];
		for(int i=0; i<c.length; i++) {
			c[i] = DIGITS[random.nextInt(DIGITS.length)];
		}
		return new String(c);
	}

	/**
	 * @return the change string with a new change appended
	 */
	public static String newChange(String changes) {
		String s = (changes!=null ? changes : "") + newChange();
		if(s.length()>MAX_CHANGES_LENGTH) {
			int drop = s.length()-MAX_CHANGES_LENGTH;
			// Rounded up to whole tokens. A string of 32005 characters has 5 to drop, rounded to
			// 8, leaving 31997. A full 32000 plus one token gives 32008, drop 8, back to 32000.
			drop = ((drop+CHANGE_LENGTH-1)/CHANGE_LENGTH)*CHANGE_LENGTH;
			s = s.substring(drop);
		}
		return s;
	}

	/**
	 * Align two change strings whose oldest changes were dropped, so that they start with the same
	 * change and can be compared with startsWith.
	 * @return the two adjusted strings, or null when there is nothing to adjust
	 */
	public static String[] adjustChangesString(String source, String target) {
		if(source==null || target==null || source.length()<CHANGE_LENGTH || target.length()<CHANGE_LENGTH) {
			return null;
		}
		if(source.startsWith(target) || target.startsWith(source)) {
			return null;
		}
		// A result of 0 means the target already starts with the source's first change, so nothing
		// is cut. Only a later match trims the older changes of the other string.
		int p = findChange(target, source.substring(0,CHANGE_LENGTH));
		if(p>0) {
			return new String[] {source, target.substring(p)};
		}
		p = findChange(source, target.substring(0,CHANGE_LENGTH));
		if(p>0) {
			return new String[] {source.substring(p), target};
		}
		return null;
	}

	private static int findChange(String changes, String change) {
		// Steps by whole tokens, so a match never straddles two changes. Returns -1 when the
		// change is not found.
		for(int p=0; p+CHANGE_LENGTH<=changes.length(); p+=CHANGE_LENGTH) {
			if(changes.regionMatches(p, change, 0, CHANGE_LENGTH)) {
				return p;
			}
		}
		return -1;
	}
}
