// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonReadFeature;

/**
 * JSON factory for plain Java values: objects are Maps (JsonObject when created here), arrays
 * are Lists (JsonArray), and strings, numbers, booleans and null are Java values. Dates are
 * printed as ISO 8601 strings. Parsing hands on to jackson-core (lenient: comments, single
 * quotes and unquoted names are accepted).
 */
public class JsonJavaFactory implements JsonFactory {

	public static final JsonJavaFactory instance = new JsonJavaFactory();

	static final com.fasterxml.jackson.core.JsonFactory jackson = com.fasterxml.jackson.core.JsonFactory.builder()
			.enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
			.enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
			.enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
			.enable(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS)
			.enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS)
			.disable(com.fasterxml.jackson.core.StreamReadFeature.AUTO_CLOSE_SOURCE)
			.build();

	protected JsonJavaFactory() {
	}

	// Type checks

	@Override
	public boolean isNull(Object value) {
		return value==null;
	}
	@Override
	public boolean isString(Object value) {
		return value instanceof String;
	}
	@Override
	public boolean isNumber(Object value) {
		return value instanceof Number;
	}
	@Override
	public boolean isBoolean(Object value) {
		return value instanceof Boolean;
	}
	@Override
	public boolean isObject(Object value) {
		return value instanceof Map;
	}
	@Override
	public boolean isArray(Object value) {
		return value instanceof List;
	}

	// Values

	@Override
	public String getString(Object value) throws JsonException {
		return JsonUtil.asString(value);
	}
	@Override
	public double getNumber(Object value) throws JsonException {
		Number n = JsonUtil.toNumber(value);
		return n!=null ? n.doubleValue() : 0;
	}
	@Override
	public boolean getBoolean(Object value) throws JsonException {
		return JsonUtil.asBoolean(value);
	}

	// Objects

	@Override
	public Object createObject() throws JsonException {
		return new JsonObject();
	}
	@Override
	public boolean hasProperty(Object object, String name) throws JsonException {
		return object instanceof Map && ((Map<?,?>)object).containsKey(name);
	}
	@Override
	public Object getProperty(Object object, String name) throws JsonException {
		if(object instanceof Map) {
			return ((Map<?,?>)object).get(name);
		}
		return null;
	}
	@Override
	@SuppressWarnings("unchecked")
	public void setProperty(Object object, String name, Object value) throws JsonException {
		if(!(object instanceof Map)) {
			throw new JsonException(null,"Cannot set property {0}: the value is not a JSON object",name);
		}
		((Map<String,Object>)object).put(name,value);
	}
	@Override
	public void removeProperty(Object object, String name) throws JsonException {
		if(object instanceof Map) {
			((Map<?,?>)object).remove(name);
		}
	}
	@Override
	@SuppressWarnings("unchecked")
	public Iterator<String> iterateObjectProperties(Object object) throws JsonException {
		if(object instanceof Map) {
			return ((Map<String,Object>)object).keySet().iterator();
		}
		return Collections.emptyIterator();
	}
	@Override
	@SuppressWarnings("unchecked")
	public Iterator<Object> iterateObjectValues(Object object) throws JsonException {
		if(object instanceof Map) {
			return ((Map<String,Object>)object).values().iterator();
		}
		return Collections.emptyIterator();
	}

	// Arrays

	@Override
	public Object createArray() throws JsonException {
		return new JsonArray();
	}
	@Override
	public int getArrayCount(Object array) throws JsonException {
		return array instanceof List ? ((List<?>)array).size() : 0;
	}
	@Override
	public Object getArrayItem(Object array, int index) throws JsonException {
		if(array instanceof List) {
			List<?> l = (List<?>)array;
			return index>=0 && index<l.size() ? l.get(index) : null;
		}
		return null;
	}
	@Override
	@SuppressWarnings("unchecked")
	public void addArrayItem(Object array, Object value) throws JsonException {
		if(!(array instanceof List)) {
			throw new JsonException(null,"Cannot add an item: the value is not a JSON array");
		}
		((List<Object>)array).add(value);
	}
	@Override
	public void removeArrayItem(Object array, int index) throws JsonException {
		if(array instanceof List) {
			((List<?>)array).remove(index);
		}
	}

	// Parsing

	@Override
	public Object fromJson(String json) throws JsonException {
		if(json==null) {
			return null;
		}
		try(JsonParser p = jackson.createParser(json)) {
			return parse(p);
		} catch(IOException ex) {
			throw new JsonException(ex,"Error while parsing JSON text: {0}",ex.getMessage());
		}
	}
	@Override
	public Object fromJson(InputStream is) throws JsonException {
		try(JsonParser p = jackson.createParser(is)) {
			return parse(p);
		} catch(IOException ex) {
			throw new JsonException(ex,"Error while parsing JSON text: {0}",ex.getMessage());
		}
	}

	private Object parse(JsonParser p) throws IOException, JsonException {
		if(p.nextToken()==null) {
			throw new JsonException(null,"Empty JSON text");
		}
		Object v = readValue(p);
		if(p.nextToken()!=null) {
			throw new JsonException(null,"Unexpected content after the JSON value at {0}",p.currentLocation());
		}
		return v;
	}

	/**
	 * Reads the value that starts at the current token of the parser.
	 */
	Object readValue(JsonParser p) throws IOException, JsonException {
		JsonToken t = p.currentToken();
		switch(t) {
		case START_OBJECT: {
			Object o = createObject();
			while(p.nextToken()==JsonToken.FIELD_NAME) {
				String name = p.currentName();
				p.nextToken();
				setProperty(o,name,readValue(p));
			}
			return o;
		}
		case START_ARRAY: {
			Object a = createArray();
			while(p.nextToken()!=JsonToken.END_ARRAY) {
				addArrayItem(a,readValue(p));
			}
			return a;
		}
		case VALUE_STRING:
			return p.getText();
		case VALUE_NUMBER_INT:
			switch(p.getNumberType()) {
			case INT:
				return p.getIntValue();
			case LONG:
				return p.getLongValue();
			default:
				return p.getDoubleValue();
			}
		case VALUE_NUMBER_FLOAT:
			return p.getDoubleValue();
		case VALUE_TRUE:
			return Boolean.TRUE;
		case VALUE_FALSE:
			return Boolean.FALSE;
		case VALUE_NULL:
			return null;
		default:
			throw new JsonException(null,"Unexpected JSON token {0} at {1}",t,p.currentLocation());
		}
	}

	// Printing

	@Override
	public String toJson(Object value) throws JsonException {
		return toJson(value,true);
	}
	@Override
	public String toJson(Object value, boolean compact) throws JsonException {
		StringWriter w = new StringWriter();
		toJson(w,value,compact);
		return w.toString();
	}
	@Override
	public void toJson(Writer writer, Object value, boolean compact) throws JsonException {
		JsonGenerator.toJson(this,writer,value,compact);
	}
	@Override
	public void toJson(OutputStream os, Object value, boolean compact) throws JsonException {
		// Flushed, not closed: the caller owns the stream
		toJson(new OutputStreamWriter(os,StandardCharsets.UTF_8),value,compact);
	}
}
