/*
 * Converts index key values to strings and back. A simpleType of 0 or more selects one scalar
 * encoding: string, number, boolean, date, or a JsonUtil coercion for other codes. A negative
 * value selects a tab-terminated list of type-tagged entries. Numbers in both modes use the same
 * 17-character form from encodeNumber, which decodeNumber reverses. Encoding maps a missing scalar
 * to "", and decode maps an empty key back to null.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Database;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class _JsonKeyEncoder {

	// Key definition:
	//   k1 \t k2 \t ... \t kn \t
	// Each key starts with a type character followed by its value:
	//   - S: string, T: date, F: encoded double
	//   - D/H: negative/positive infinity, E/G: NaN
	//   - B/C: false/true
	
	// Separate the keys for the elements in the array
	public static final char VALUEEND_SEP   = '\t'; 
	public static final String SVALUEEND_SEP   = "\t"; 
	
	/**
	 * Null or empty keys decode to null whatever the type, matching encode's "" for an absent
	 * value.
	 */
	public Object decode(String key, int simpleType) throws JsonException {
		if(StringUtil.isNotEmpty(key)) {
			if(simpleType>=0) {
				// Then, it's a simple type
				switch(simpleType) {
				case 0: // String
					return key;
				case 1: // Number
					return decodeNumber(key);
				case 2: // Boolean
					// Pairs with encode writing "1" for true; any other text reads as false.
					return StringUtil.equals(key, "1");
				case 3: // Date
					try {
						return JsonUtil.stringToDate(key);
					} catch (ParseException ex) {
						throw new JsonException(ex);
					}		
				default:
					return JsonUtil.coerceType(simpleType, key,null);
				}
			} else {
				// A negative type means the key was written by encodeArray.
				return decodeArray(key,simpleType);
			}
		}
		return null;
	}
	
	private Object decodeArray(String key, int simpleType) throws JsonException {
		// The loop stops before the last piece, which the code treats as what follows the final
		// tab. A key like "Sabc\t" yields two pieces and decodes to the single value "abc" rather
		// than a one-element array.
		String[] s = StringUtil.splitString(key, VALUEEND_SEP, false);
		if(s.length==2) {
			return decodeEntry(s[0]);
		}
		JsonArray res = new JsonArray();
		for(int i=0; i<s.length-1; i++) {
			res.put(decodeEntry(s[i]));
		}
		return res;
	}
		
	private Object decodeEntry(String e) throws JsonException {
		// An empty entry, written for a value of a type _encodeKey does not handle, decodes to
		// null.
		if(e.length()==0) {
			return null;
		}
		
		switch(e.charAt(0)) {
		case 'S': // String
			return e.substring(1);
		case 'T': // DATETIME
			return e.substring(1);
			
		case 'F': // Regular encoded double
			return decodeNumber(e.substring(1));
		case 'D': // Negative Infinity
			return Double.NEGATIVE_INFINITY;
		case 'H': // Positive Infinity
			return Double.POSITIVE_INFINITY;
		case 'E': // Negative Nan
			return Double.NaN;
		case 'G': // Positive Nan
			return Double.NaN;
			
		case 'B': // FALSE
			return Boolean.FALSE;
		case 'C': // TRUE
			return Boolean.TRUE;
		}
		
		return null;
	}
	
	public String encode(Database database, Object o, int simpleType) throws JsonException {
		if(o==null) {
			return null;
		}

		if(simpleType>=0) {
			// Then, it's a simple type
			Object v = o;
			// In scalar mode only the first element of an array or list is kept; an empty one
			// counts as absent.
			if(o instanceof Object[]) {
				Object[] oo = (Object[])o;
				if(oo.length>=1) {
					v = oo[0];
				} else {
					v = null;
				}
			} else if(o instanceof List<?>) {
				List<?> ol = (List<?>)o;
				if(ol.size()>=1) {
					v = ol.get(0);
				} else {
					v = null;
				}
			} else {
				v = o;
			}

			if(v==null) {
				return "";
			}
			switch(simpleType) {
			case 0: // String
				return JsonUtil.asString(v);
			case 1: // Number
				return encodeNumber(JsonUtil.asNumber(v));
			case 2: // Boolean
				// Booleans become "1" or "0", which decode's case 2 reads back.
				return JsonUtil.asBoolean(v)?"1":"0";
			case 3: // Date
				return JsonUtil.dateToString(JsonUtil.asDate(v));
			default:
				return JsonUtil.asString(v);
			}
		} else {
			// Integer.MAX_VALUE as the limit means every element is encoded.
			return encodeArray(database, o, Integer.MAX_VALUE);
		}
	}
	
	private String encodeArray(Database database, Object o, int maxEntry) throws JsonException {
		Object[] vv = null;
		if(o instanceof Object[]) {
			vv = (Object[])o;
		} else if(o instanceof List<?>) {
			vv = ((List<?>)o).toArray();
		} else {
			vv = new Object[]{o};
		}
		maxEntry = Math.min(maxEntry, vv.length);
		StringBuilder b = new StringBuilder(128);
		for(int i=0; i<maxEntry; i++) {
			Object v = vv[i];
			_encodeKey(database, b, v);			
			// Every entry, the last included, ends with a tab, so "k1\tk2\t" holds two keys.
			b.append('\t');
		}
		return b.toString();
	}
	

	/**
	 * A value of any other type, including null, appends no tag, leaving an empty entry between
	 * tabs.
	 */
	private void _encodeKey(Database database, StringBuilder b, Object v) throws JsonException {
		if(v instanceof String) {
			b.append('S');
			encodeString(b,(String)v);
		} else if(v instanceof Number) {
			double d = ((Number)v).doubleValue();
			if(Double.isInfinite(d)) {
				b.append((d<0)?'D':'H');
			} else if(Double.isNaN(d)) {
				b.append((d<0)?'E':'G');
			} else {
				b.append('F');
				encodeNumber(b,d);			
			}
		} else if(v instanceof Boolean) {
			boolean d = ((Boolean)v).booleanValue();
			b.append((d)?'C':'B');
		} else if(v instanceof Date) {
			b.append('T');
			// Dates inside arrays use the database's Java time zone, while the scalar date case
			// uses the JsonUtil default.
			b.append(JsonUtil.dateToString((Date)v,database.getJavaTimeZone()));
		}
	}
	
	private String encodeNumber(double v) throws JsonException {
		// Convert the number to a sortable hex string
		StringBuilder b = new StringBuilder();
		encodeNumber(b,v);
		return b.toString();
	}

	/**
	 * Positive doubles, whose sign bit is clear, keep their bits behind a '1'; 1.0 gives
	 * "13FF0000000000000". Negative ones get '0' plus Long.MIN_VALUE minus the bits, which
	 * reverses their order: -1.0 gives "0C010000000000000" and -2.0 gives "0C000000000000000", so
	 * -2.0 sorts first. -0.0 gives "0" followed by sixteen zeros.
	 */
	private void encodeNumber(StringBuilder b, double v) throws JsonException {
		long l = Double.doubleToLongBits(v);
		if (l < 0) {
			//  The sign bit of a double is in the 63 bit.
			//  By flipping this bit, we make all negative 
			//  numbers sort before positive numbers.
			b.append('0');
			toUnsignedHex(b,Long.MIN_VALUE-l);
		} else {
			b.append('1');
			toUnsignedHex(b,l);
		}
	}
	
	private double decodeNumber(String v) throws JsonException {
		// The first character decides the sign, and subtracting from Long.MIN_VALUE again restores
		// the original bits.
		boolean negative = v.charAt(0)=='0';
		long l = fromUnsignedHex(v.substring(1));
		if (negative) {
		    l = Long.MIN_VALUE-l;
		}
		double d = Double.longBitsToDouble(l);
		return d;
	}
	
	/**
	 * Always writes 16 digits, most significant first, so all keys have equal length and compare
	 * correctly as text.
	 */
	private static final void toUnsignedHex(StringBuilder b, long value) {
		for (int i=15; i>=0; i--) {
			int v = (int)((value >>> (i*4)) & 0x0F);
			b.append(hexChar(v));
		}
	}
	
	private static final char hexChar(int v) {
		// Uppercase A–F; hexValue below only reads uppercase, so the two must stay matched.
		return (char) ((v>=10) ? v-10+'A' : v+'0');
	}
	private static final long fromUnsignedHex(String s) {
		long l = 0;
		int count = s.length();
		for (int i=0; i<count; i++) {
			l = (l * 16) + hexValue(s.charAt(i));
		}
		return l;
	}
	private static final int hexValue(char c) {
		if (c>='0' && c<='9') {
			return c-'0';
		}
		return c-'A'+10;
	}
	
	private void encodeString(StringBuilder b, String v) throws JsonException {
		b.append(v);
	}
	
}
