// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.text;

/**
 * SQL text helpers.
 */
public class SqlTextUtil {

	/** Appends the string with its single quotes doubled, as it stands inside a SQL literal. */
	public static void appendStringLiteral(StringBuilder b, String s) {
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if(c=='\'') {
				b.append('\'');
			}
			b.append(c);
		}
	}

	/** The string with its single quotes doubled, within single quotes when addQuotes is set. */
	public static String encodeString(String s, boolean addQuotes) {
		StringBuilder b = new StringBuilder(s.length()+8);
		if(addQuotes) {
			b.append('\'');
		}
		appendStringLiteral(b, s);
		if(addQuotes) {
			b.append('\'');
		}
		return b.toString();
	}
}
