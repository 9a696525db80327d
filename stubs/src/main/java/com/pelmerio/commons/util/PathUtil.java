// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

/**
 * Path helpers; the separator defaults to '/'.
 */
public class PathUtil {

	/** The last segment of the path. */
	public static String getName(String path) {
		return getName(path, '/');
	}
	public static String getName(String path, char sep) {
		return path.substring(path.lastIndexOf(sep)+1);
	}

	/** The extension of the last segment, without its dot; null when it has none. */
	public static String getExtension(String path, char sep) {
		String name = getName(path, sep);
		int pos = name.lastIndexOf('.');
		return pos>=0 ? name.substring(pos+1) : null;
	}

	/** Joins two paths with exactly one separator between them. */
	public static String concat(String path1, String path2) {
		return concat(path1, path2, '/');
	}
	public static String concat(String path1, String path2, char sep) {
		if(StringUtil.isEmpty(path1)) {
			return path2;
		}
		if(StringUtil.isEmpty(path2)) {
			return path1;
		}
		boolean end = path1.charAt(path1.length()-1)==sep;
		boolean start = path2.charAt(0)==sep;
		if(end && start) {
			return path1+path2.substring(1);
		}
		return end || start ? path1+path2 : path1+sep+path2;
	}
}
