// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import com.pelmerio.commons.json.serialization.JsonWriter;

/**
 * Prints JSON values read through a JsonFactory. Compact output has no white space; otherwise the
 * output is indented. Dates are printed as ISO 8601 strings.
 */
public class JsonGenerator {

	private JsonGenerator() {
	}

	public static String toJson(JsonFactory factory, Object value, boolean compact) throws JsonException {
		StringWriter w = new StringWriter();
		toJson(factory,w,value,compact);
		return w.toString();
	}

	/**
	 * Writes the value and flushes the writer, without closing it.
	 */
	public static void toJson(JsonFactory factory, Writer writer, Object value, boolean compact) throws JsonException {
		try {
			JsonWriter jw = new JsonWriter(factory,writer,compact);
			jw.outValue(value);
			jw.flush();
		} catch(IOException ex) {
			throw new JsonException(ex,"Error while writing JSON: {0}",ex.getMessage());
		}
	}
}
