// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

/**
 * A version made of numbers, such as "3.45.1". Versions compare number by number.
 */
public class Version implements Comparable<Version> {

	private final int[] parts;

	/** Parses dot separated numbers; what follows the digits of a part is ignored. */
	public Version(String s) {
		String[] p = StringUtil.splitString(s.trim(), '.');
		parts = new int[p.length];
		for(int i=0; i<p.length; i++) {
			int end = 0;
			while(end<p[i].length() && Character.isDigit(p[i].charAt(end))) {
				end++;
			}
			parts[i] = end>0 ? Integer.parseInt(p[i].substring(0, end)) : 0;
		}
	}

	@Override
	public int compareTo(Version o) {
		for(int i=0; i<Math.max(parts.length, o.parts.length); i++) {
			int a = i<parts.length ? parts[i] : 0;
			int b = i<o.parts.length ? o.parts[i] : 0;
			if(a!=b) {
				return a<b ? -1 : 1;
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for(int i=0; i<parts.length; i++) {
			if(i>0) {
				b.append('.');
			}
			b.append(parts[i]);
		}
		return b.toString();
	}
}
