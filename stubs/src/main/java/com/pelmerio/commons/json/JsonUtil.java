// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * JSON value conversions. Dates are exchanged as ISO 8601 strings, "2024-01-31T13:45:00.000Z"
 * (UTC unless a time zone is given).
 */
public class JsonUtil {

	/** Value types, as used by the store's field definitions. */
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_STRING = 0;
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_BOOLEAN = 2;
	public static final int TYPE_DATE = 3;
	public static final int TYPE_NULL = 4; // SqlQuery turns it into IS NULL

	private static final DateTimeFormatter FORMAT_UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter FORMAT_ZONE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	// Date, with optional time, seconds, fraction and offset ("Z", "+01:00", "+0100")
	private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
			.append(DateTimeFormatter.ISO_LOCAL_DATE)
			.optionalStart()
				.optionalStart().appendLiteral('T').optionalEnd()
				.optionalStart().appendLiteral(' ').optionalEnd()
				.appendValue(ChronoField.HOUR_OF_DAY,2).appendLiteral(':').appendValue(ChronoField.MINUTE_OF_HOUR,2)
				.optionalStart().appendLiteral(':').appendValue(ChronoField.SECOND_OF_MINUTE,2)
					.optionalStart().appendFraction(ChronoField.NANO_OF_SECOND,0,9,true).optionalEnd()
				.optionalEnd()
				.optionalStart().appendOffset("+HH:MM","Z").optionalEnd()
				.optionalStart().appendOffset("+HHMM","Z").optionalEnd()
			.optionalEnd()
			.toFormatter();

	private JsonUtil() {
	}

	// Dates

	public static String dateToString(Date date) {
		return date!=null ? FORMAT_UTC.format(date.toInstant()) : null;
	}

	/**
	 * Prints the date in the given time zone, with its offset ("+01:00"); UTC when tz is null.
	 */
	public static String dateToString(Date date, TimeZone tz) {
		if(date==null) {
			return null;
		}
		if(tz==null) {
			return dateToString(date);
		}
		return FORMAT_ZONE.format(date.toInstant().atZone(tz.toZoneId()));
	}

	public static Date stringToDate(String s) throws ParseException {
		return stringToDate(s,null);
	}

	/**
	 * Parses an ISO 8601 date ("2024-01-31") or date-time. A value without an offset is read in
	 * the given time zone (UTC when null).
	 */
	public static Date stringToDate(String s, TimeZone tz) throws ParseException {
		if(s==null) {
			return null;
		}
		try {
			TemporalAccessor t = PARSER.parse(s.trim());
			ZoneId zone = tz!=null ? tz.toZoneId() : ZoneOffset.UTC;
			Instant i;
			if(t.isSupported(ChronoField.OFFSET_SECONDS)) {
				ZoneOffset off = ZoneOffset.ofTotalSeconds(t.get(ChronoField.OFFSET_SECONDS));
				i = LocalDateTime.of(LocalDate.from(t), t.isSupported(ChronoField.HOUR_OF_DAY) ? java.time.LocalTime.from(t) : java.time.LocalTime.MIDNIGHT).toInstant(off);
			} else if(t.isSupported(ChronoField.HOUR_OF_DAY)) {
				i = LocalDateTime.from(t).atZone(zone).toInstant();
			} else {
				i = LocalDate.from(t).atStartOfDay(zone).toInstant();
			}
			return Date.from(i);
		} catch(java.time.DateTimeException ex) {
			throw new ParseException("Invalid ISO 8601 date: "+s,0);
		}
	}

	// Conversions

	/**
	 * Returns the type code of a value: TYPE_STRING, TYPE_NUMBER, TYPE_BOOLEAN, TYPE_DATE,
	 * TYPE_NULL, or TYPE_UNKNOWN for other values.
	 */
	public static int getValueType(Object value) {
		if(value==null) return TYPE_NULL;
		if(value instanceof String) return TYPE_STRING;
		if(value instanceof Number) return TYPE_NUMBER;
		if(value instanceof Boolean) return TYPE_BOOLEAN;
		if(value instanceof Date) return TYPE_DATE;
		return TYPE_UNKNOWN;
	}

	/**
	 * Converts a value to the given type code. Null stays null. A string that is not a valid
	 * number or date fails.
	 */
	public static Object coerceType(int type, Object value, TimeZone tz) throws JsonException {
		if(value==null) {
			return null;
		}
		switch(type) {
		case TYPE_STRING:
			if(value instanceof Date) {
				return dateToString((Date)value,tz);
			}
			return asString(value);
		case TYPE_NUMBER: {
			Number n = toNumber(value);
			if(n==null) {
				throw new JsonException(null,"Cannot convert {0} to a number",value);
			}
			return n;
		}
		case TYPE_BOOLEAN:
			return asBoolean(value);
		case TYPE_DATE:
			if(value instanceof Date) {
				return value;
			}
			if(value instanceof Number) {
				return new Date(((Number)value).longValue());
			}
			try {
				return stringToDate(value.toString(),tz);
			} catch(ParseException ex) {
				throw new JsonException(ex,"Cannot convert {0} to a date",value);
			}
		default:
			return value;
		}
	}

	/**
	 * Returns the value as a string: null stays null, a date is printed in ISO 8601 and a whole
	 * number has no fraction.
	 */
	public static String asString(Object value) {
		if(value==null || value instanceof String) {
			return (String)value;
		}
		if(value instanceof Date) {
			return dateToString((Date)value);
		}
		if(value instanceof Double || value instanceof Float) {
			double d = ((Number)value).doubleValue();
			if(d==Math.rint(d) && Math.abs(d)<1e15) {
				return Long.toString((long)d);
			}
		}
		return value.toString();
	}

	/**
	 * Returns the value as a number, 0 if it is null or cannot be read as one.
	 */
	public static double asNumber(Object value) {
		Number n = toNumber(value);
		return n!=null ? n.doubleValue() : 0;
	}

	/**
	 * Returns the value as a number, or null if it is null or cannot be read as one.
	 */
	static Number toNumber(Object value) {
		if(value==null || value instanceof Number) {
			return (Number)value;
		}
		if(value instanceof Boolean) {
			return ((Boolean)value) ? 1 : 0;
		}
		if(value instanceof Date) {
			return ((Date)value).getTime();
		}
		String s = value.toString().trim();
		try {
			return Long.parseLong(s);
		} catch(NumberFormatException ex) {
			try {
				return Double.parseDouble(s);
			} catch(NumberFormatException ex2) {
				return null;
			}
		}
	}

	public static boolean asBoolean(Object value) {
		if(value instanceof Boolean) {
			return (Boolean)value;
		}
		if(value instanceof Number) {
			return ((Number)value).doubleValue()!=0;
		}
		if(value instanceof String) {
			return "true".equalsIgnoreCase(((String)value).trim());
		}
		return false;
	}

	/**
	 * Returns the value as a date, or null if it is null or cannot be read as one.
	 */
	public static Date asDate(Object value) {
		if(value==null || value instanceof Date) {
			return (Date)value;
		}
		if(value instanceof Number) {
			return new Date(((Number)value).longValue());
		}
		try {
			return stringToDate(value.toString());
		} catch(ParseException ex) {
			return null;
		}
	}

	/**
	 * Returns the value as a JsonObject: another Map is copied, anything else gives null.
	 */
	@SuppressWarnings("unchecked")
	public static JsonObject asObject(Object value) {
		if(value instanceof JsonObject) {
			return (JsonObject)value;
		}
		if(value instanceof Map) {
			JsonObject o = new JsonObject.LinkedMap();
			o.putAll((Map<String,Object>)value);
			return o;
		}
		return null;
	}
}
