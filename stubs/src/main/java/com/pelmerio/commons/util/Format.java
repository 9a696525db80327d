// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

/**
 * Message formatting with {0}, {1}... placeholders.
 */
public class Format {

	/**
	 * Appends the format to the buffer, each {n} replaced by the text of the n-th parameter.
	 * Other characters, quotes included, are copied as they are; an index without a
	 * parameter is left untouched.
	 */
	public static void format(StringBuilder b, String fmt, Object... params) {
		int len = fmt.length();
		for(int i=0; i<len; i++) {
			char c = fmt.charAt(i);
			if(c=='{') {
				int end = fmt.indexOf('}', i+1);
				if(end>i+1 && end-i<10) {
					String idx = fmt.substring(i+1, end);
					if(idx.chars().allMatch(Character::isDigit)) {
						int n = Integer.parseInt(idx);
						if(params!=null && n<params.length) {
							b.append(String.valueOf(params[n]));
							i = end;
							continue;
						}
					}
				}
			}
			b.append(c);
		}
	}
}
