// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

import java.text.ParseException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

import com.pelmerio.commons.json.JsonUtil;

/**
 * ISO 8601 dates, printed in UTC as yyyy-MM-ddTHH:mm:ss.SSSZ so that their text sorts as
 * the dates do.
 */
public class DateTimeISO8601 {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	public static String formatISO8601(long time) {
		return FORMAT.format(new Date(time).toInstant());
	}

	/**
	 * Milliseconds of an ISO 8601 date or date-time; a value without an offset is taken in UTC.
	 * @throws IllegalArgumentException when the text is not such a date
	 */
	public static long parseISO8601DateLong(String s) {
		try {
			return JsonUtil.stringToDate(s).getTime();
		} catch(ParseException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	/**
	 * A time zone written as an offset ("Z", "+01:00", "-0500", "+01") or as a zone id
	 * ("Europe/Paris", "UTC"); null when empty.
	 */
	public static TimeZone parseISOTimeZone(String s) {
		if(StringUtil.isSpace(s)) {
			return null;
		}
		s = s.trim();
		char c = s.charAt(0);
		if(s.equals("Z") || c=='+' || c=='-') {
			return TimeZone.getTimeZone(ZoneOffset.of(s));
		}
		return TimeZone.getTimeZone(ZoneId.of(s));
	}
}
