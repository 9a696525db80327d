// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

/**
 * Prints a duration as days, hours, minutes, seconds and milliseconds, e.g. "1h 5m 3s".
 */
public class DateTimePeriod {

	private static final long[] UNITS = {86400000L, 3600000L, 60000L, 1000L, 1L};
	private static final String[] NAMES = {"d", "h", "m", "s", "ms"};
	private static final String PRECISIONS = "dhmsS";

	/** The duration down to the milliseconds. */
	public static String formatPeriod(long ms) {
		return formatPeriod(ms, 'S');
	}

	/**
	 * The duration down to the unit given as 'd', 'h', 'm', 's' or 'S' (milliseconds);
	 * zero parts are left out.
	 */
	public static String formatPeriod(long ms, char precision) {
		int last = PRECISIONS.indexOf(precision);
		if(last<0) {
			last = UNITS.length-1;
		}
		StringBuilder b = new StringBuilder();
		if(ms<0) {
			b.append('-');
			ms = -ms;
		}
		for(int i=0; i<=last; i++) {
			long n = ms/UNITS[i];
			ms %= UNITS[i];
			if(n>0) {
				if(b.length()>1 || (b.length()==1 && b.charAt(0)!='-')) {
					b.append(' ');
				}
				b.append(n).append(NAMES[i]);
			}
		}
		if(b.length()==0 || (b.length()==1 && b.charAt(0)=='-')) {
			return "0"+NAMES[last];
		}
		return b.toString();
	}
}
