// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.datetime;

/**
 * A range of TimeOnly values, written start/end as ISO 8601 intervals are.
 */
public class TimeOnlyRange {

	private final TimeOnly start;
	private final TimeOnly end;

	public TimeOnlyRange(TimeOnly start, TimeOnly end) {
		this.start = start;
		this.end = end;
	}

	/** Parses start/end. */
	public static TimeOnlyRange parse(String s) {
		int pos = s.indexOf('/');
		if(pos<0) {
			throw new IllegalArgumentException("Invalid range, expecting start/end: "+s);
		}
		return new TimeOnlyRange(TimeOnly.parse(s.substring(0, pos)), TimeOnly.parse(s.substring(pos+1)));
	}

	@Override
	public String toString() {
		return start+"/"+end;
	}
}
