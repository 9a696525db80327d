// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.datetime;

import java.time.LocalTime;

/**
 * A time of day without date, written HH:mm:ss.
 */
public class TimeOnly {

	private final LocalTime time;

	public TimeOnly(int hour, int minute, int second) {
		this.time = LocalTime.of(hour, minute, second);
	}

	/** Parses HH:mm or HH:mm:ss. */
	public static TimeOnly parse(String s) {
		LocalTime t = LocalTime.parse(s.trim());
		return new TimeOnly(t.getHour(), t.getMinute(), t.getSecond());
	}

	public int getHour() {
		return time.getHour();
	}
	public int getMinute() {
		return time.getMinute();
	}
	public int getSecond() {
		return time.getSecond();
	}

	@Override
	public String toString() {
		return String.format("%02d:%02d:%02d", getHour(), getMinute(), getSecond());
	}
}
