// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * String helpers; every method accepts null strings.
 */
public class StringUtil {

	public static final Charset UTF_8 = StandardCharsets.UTF_8;
	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	public static boolean isEmpty(String s) {
		return s==null || s.length()==0;
	}
	public static boolean isNotEmpty(String s) {
		return s!=null && s.length()>0;
	}
	/** True when the string is null or holds only white space. */
	public static boolean isSpace(String s) {
		return s==null || s.trim().length()==0;
	}
	public static boolean equals(String s1, String s2) {
		return s1==null ? s2==null : s1.equals(s2);
	}
	public static boolean equalsIgnoreCase(String s1, String s2) {
		return s1==null ? s2==null : s1.equalsIgnoreCase(s2);
	}
	public static boolean startsWithIgnoreCase(String s, String prefix) {
		return s!=null && prefix!=null && s.regionMatches(true, 0, prefix, 0, prefix.length());
	}
	public static boolean endsWithIgnoreCase(String s, String suffix) {
		return s!=null && suffix!=null && s.length()>=suffix.length()
				&& s.regionMatches(true, s.length()-suffix.length(), suffix, 0, suffix.length());
	}
	public static int indexOfIgnoreCase(String s, String sub) {
		if(s==null || sub==null) {
			return -1;
		}
		for(int i=0, max=s.length()-sub.length(); i<=max; i++) {
			if(s.regionMatches(true, i, sub, 0, sub.length())) {
				return i;
			}
		}
		return -1;
	}
	/** A null string reads as the empty string. */
	public static String nonNull(String s) {
		return s!=null ? s : "";
	}
	/** Null gives the empty string, anything else its toString(). */
	public static String toString(Object o) {
		return o!=null ? o.toString() : "";
	}
	/**
	 * A readable text of the object, arrays and collections shown as [a, b, ...], cut to
	 * maxLength characters.
	 */
	public static String toString(Object o, int maxLength) {
		StringBuilder b = new StringBuilder();
		appendValue(b, o);
		return b.length()>maxLength ? b.substring(0, maxLength) : b.toString();
	}
	private static void appendValue(StringBuilder b, Object o) {
		if(o!=null && o.getClass().isArray()) {
			int len = java.lang.reflect.Array.getLength(o);
			List<Object> l = new ArrayList<Object>(len);
			for(int i=0; i<len; i++) {
				l.add(java.lang.reflect.Array.get(o, i));
			}
			o = l;
		}
		if(o instanceof Iterable) {
			b.append('[');
			boolean first = true;
			for(Object e: (Iterable<?>)o) {
				if(!first) {
					b.append(", ");
				}
				first = false;
				appendValue(b, e);
			}
			b.append(']');
		} else {
			b.append(String.valueOf(o));
		}
	}
	/** Replaces every occurrence of from by to. */
	public static String replace(String s, String from, String to) {
		if(s==null || isEmpty(from)) {
			return s;
		}
		return s.replace(from, to!=null ? to : "");
	}

	/** The format with each {n} replaced by the text of the n-th parameter, see Format. */
	public static String format(String fmt, Object... params) {
		if(fmt==null) {
			return null;
		}
		StringBuilder b = new StringBuilder(fmt.length()+32);
		Format.format(b, fmt, params);
		return b.toString();
	}

	public static String[] splitString(String s, char sep) {
		return splitString(s, sep, false);
	}
	/**
	 * Splits a string at each separator, keeping empty parts ("" gives one empty part);
	 * a null string gives an empty array. With trim, each part is trimmed.
	 */
	public static String[] splitString(String s, char sep, boolean trim) {
		if(s==null) {
			return EMPTY_STRING_ARRAY;
		}
		List<String> l = new ArrayList<String>();
		int start = 0;
		while(true) {
			int pos = s.indexOf(sep, start);
			String part = pos>=0 ? s.substring(start, pos) : s.substring(start);
			l.add(trim ? part.trim() : part);
			if(pos<0) {
				break;
			}
			start = pos+1;
		}
		return l.toArray(new String[l.size()]);
	}

	/** The charset of the name, UTF-8 when the name is empty. */
	public static Charset getCharset(String encoding) {
		return isEmpty(encoding) ? UTF_8 : Charset.forName(encoding);
	}

	/** The MD5 digest of the UTF-8 bytes of the string, as lower case hex. */
	public static String md5Hex(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8));
			StringBuilder b = new StringBuilder(d.length*2);
			for(byte x: d) {
				b.append(Character.forDigit((x>>4)&0xF, 16)).append(Character.forDigit(x&0xF, 16));
			}
			return b.toString();
		} catch(NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
