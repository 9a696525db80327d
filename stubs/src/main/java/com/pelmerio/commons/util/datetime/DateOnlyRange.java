// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.datetime;

/**
 * A range of DateOnly values, written start/end as ISO 8601 intervals are.
 */
public class DateOnlyRange {

	private final DateOnly start;
	private final DateOnly end;

	public DateOnlyRange(DateOnly start, DateOnly end) {
		this.start = start;
		this.end = end;
	}

	/** Parses start/end. */
	public static DateOnlyRange parse(String s) {
		int pos = s.indexOf('/');
		if(pos<0) {
			throw new IllegalArgumentException("Invalid range, expecting start/end: "+s);
		}
		return new DateOnlyRange(DateOnly.parse(s.substring(0, pos)), DateOnly.parse(s.substring(pos+1)));
	}

	@Override
	public String toString() {
		return start+"/"+end;
	}
}
