// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.datetime;

import java.util.Date;

import com.pelmerio.commons.util.DateTimeISO8601;

/**
 * A range of date-times, written start/end as ISO 8601 intervals are.
 */
public class DateRange {

	private final Date start;
	private final Date end;

	public DateRange(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	/** Parses start/end, two ISO 8601 date-times. */
	public static DateRange parse(String s) {
		int pos = s.indexOf('/');
		if(pos<0) {
			throw new IllegalArgumentException("Invalid range, expecting start/end: "+s);
		}
		return new DateRange(new Date(DateTimeISO8601.parseISO8601DateLong(s.substring(0, pos))),
				new Date(DateTimeISO8601.parseISO8601DateLong(s.substring(pos+1))));
	}

	@Override
	public String toString() {
		return DateTimeISO8601.formatISO8601(start.getTime())+"/"+DateTimeISO8601.formatISO8601(end.getTime());
	}
}
