// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.datetime;

import java.time.LocalDate;

/**
 * A date without time, written yyyy-MM-dd.
 */
public class DateOnly {

	private final LocalDate date;

	public DateOnly(int year, int month, int day) {
		this.date = LocalDate.of(year, month, day);
	}

	/** Parses yyyy-MM-dd. */
	public static DateOnly parse(String s) {
		LocalDate d = LocalDate.parse(s.trim());
		return new DateOnly(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
	}

	@Override
	public String toString() {
		return date.toString();
	}
}
