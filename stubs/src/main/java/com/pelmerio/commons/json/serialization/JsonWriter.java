// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.serialization;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Iterator;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonUtil;

/**
 * Streams JSON into a Writer, adding to JsonWriterText the output of whole JSON values read
 * through a JsonFactory (Java values by default). Dates are written as ISO 8601 strings.
 */
public class JsonWriter extends JsonWriterText {

	private final JsonFactory factory;

	public JsonWriter(Writer writer, boolean compact) {
		this(JsonJavaFactory.instance,writer,compact);
	}

	public JsonWriter(JsonFactory factory, Writer writer, boolean compact) {
		super(writer,compact);
		this.factory = factory;
	}

	/**
	 * Writes a JSON value where a value is expected (top level, after startProperty or
	 * startArrayItem).
	 */
	public void outValue(Object value) throws IOException, JsonException {
		if(factory.isNull(value)) {
			outNull();
		} else if(factory.isString(value)) {
			outStringLiteral(factory.getString(value));
		} else if(factory.isBoolean(value)) {
			outBooleanLiteral(factory.getBoolean(value));
		} else if(factory.isNumber(value)) {
			if(value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
				outLongLiteral(((Number)value).longValue());
			} else if(value instanceof BigInteger || value instanceof BigDecimal) {
				out(value.toString());
			} else {
				outNumberLiteral(factory.getNumber(value));
			}
		} else if(factory.isObject(value)) {
			startObject();
			for(Iterator<String> it=factory.iterateObjectProperties(value); it.hasNext(); ) {
				String name = it.next();
				outProperty(name,factory.getProperty(value,name));
			}
			endObject();
		} else if(factory.isArray(value)) {
			startArray();
			int count = factory.getArrayCount(value);
			for(int i=0; i<count; i++) {
				outArrayValue(factory.getArrayItem(value,i));
			}
			endArray();
		} else if(value instanceof Date) {
			outStringLiteral(JsonUtil.dateToString((Date)value));
		} else if(value instanceof Object[]) {
			startArray();
			for(Object o: (Object[])value) {
				outArrayValue(o);
			}
			endArray();
		} else if(value instanceof Iterable) {
			startArray();
			for(Object o: (Iterable<?>)value) {
				outArrayValue(o);
			}
			endArray();
		} else if(value instanceof Boolean) {
			outBooleanLiteral((Boolean)value);
		} else if(value instanceof Number) {
			outNumberLiteral(((Number)value).doubleValue());
		} else {
			outStringLiteral(value.toString());
		}
	}

	public void outProperty(String name, Object value) throws IOException, JsonException {
		startProperty(name);
		outValue(value);
		endProperty();
	}

	public void outArrayProperty(String name, Object array) throws IOException, JsonException {
		outProperty(name,array);
	}

	public void outArrayValue(Object value) throws IOException, JsonException {
		startArrayItem();
		outValue(value);
		endArrayItem();
	}
}
