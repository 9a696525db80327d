// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

/**
 * String array helpers.
 */
public class StringArray {

	public static final String[] EMPTY_ARRAY = new String[0];

	public static boolean isNotEmpty(String[] a) {
		return a!=null && a.length>0;
	}

	/** The strings joined with the separator, each one trimmed first when trim is set. */
	public static String join(String[] a, char sep, boolean trim) {
		StringBuilder b = new StringBuilder();
		for(int i=0; i<a.length; i++) {
			if(i>0) {
				b.append(sep);
			}
			if(a[i]!=null) {
				b.append(trim ? a[i].trim() : a[i]);
			}
		}
		return b.toString();
	}
}
