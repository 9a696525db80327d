// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A JSON object: a Map of property names to Java JSON values (Map, List, String, Number, Boolean, null),
 * keeping the order of its properties.
 * Typed getters coerce the stored value and return null/0/false when it is missing.
 */
public class JsonObject extends AbstractMap<String,Object> {

	/** A JsonObject that keeps the insertion order of its properties (as every JsonObject here does). */
	public static class LinkedMap extends JsonObject {
		public LinkedMap() {
			super(new LinkedHashMap<String,Object>());
		}
	}

	/** A JsonObject whose property names ignore case. */
	public static class CaseInsensitive extends JsonObject {
		public CaseInsensitive() {
			super(new TreeMap<String,Object>(String.CASE_INSENSITIVE_ORDER));
		}
	}

	private final Map<String,Object> map;

	public JsonObject() {
		this(new LinkedHashMap<String,Object>());
	}

	protected JsonObject(Map<String,Object> map) {
		this.map = map;
	}

	/**
	 * Creates an object from name/value pairs: of("a",1,"b",2).
	 */
	public static JsonObject of(Object... nameValues) {
		JsonObject o = new LinkedMap();
		for(int i=0; i+1<nameValues.length; i+=2) {
			o.put((String)nameValues[i], nameValues[i+1]);
		}
		return o;
	}

	/**
	 * Parses a JSON text that must hold an object.
	 */
	public static JsonObject fromJson(String json) throws JsonException {
		Object o = JsonJavaFactory.instance.fromJson(json);
		if(o instanceof JsonObject) {
			return (JsonObject)o;
		}
		throw new JsonException(null,"The JSON text is not an object: {0}",json);
	}

	// Map

	@Override
	public Set<Map.Entry<String,Object>> entrySet() {
		return map.entrySet();
	}
	@Override
	public Object put(String key, Object value) {
		return map.put(key,value);
	}
	@Override
	public Object get(Object key) {
		return map.get(key);
	}
	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}
	@Override
	public Object remove(Object key) {
		return map.remove(key);
	}
	@Override
	public int size() {
		return map.size();
	}
	@Override
	public void clear() {
		map.clear();
	}

	// Typed access

	public String getString(String key) {
		return JsonUtil.asString(get(key));
	}
	public int getInt(String key) {
		Number n = JsonUtil.toNumber(get(key));
		return n!=null ? n.intValue() : 0;
	}
	public long getLong(String key) {
		Number n = JsonUtil.toNumber(get(key));
		return n!=null ? n.longValue() : 0L;
	}
	public double getDouble(String key) {
		Number n = JsonUtil.toNumber(get(key));
		return n!=null ? n.doubleValue() : 0.0;
	}
	public boolean getBoolean(String key) {
		return JsonUtil.asBoolean(get(key));
	}
	/**
	 * Returns the object value; a Map that is not a JsonObject is replaced in place by a
	 * JsonObject copy, so changes to the result stay in this object.
	 */
	public JsonObject getObject(String key) {
		Object v = get(key);
		JsonObject o = JsonUtil.asObject(v);
		if(o!=v && o!=null) {
			put(key,o);
		}
		return o;
	}
	/**
	 * Returns the array value (a single value gives a one item array); another List is replaced
	 * in place by a JsonArray copy, so changes to the result stay in this object.
	 */
	public JsonArray getArray(String key) {
		Object v = get(key);
		JsonArray a = JsonArray.asArray(v);
		if(a!=v && v instanceof java.util.List) {
			put(key,a);
		}
		return a;
	}
	public JsonArray getAsArray(String key) {
		return getArray(key);
	}

	public JsonObject putString(String key, String value) {
		put(key,value);
		return this;
	}
	public JsonObject putInt(String key, int value) {
		put(key,value);
		return this;
	}
	public JsonObject putLong(String key, long value) {
		put(key,value);
		return this;
	}
	public JsonObject putBoolean(String key, boolean value) {
		put(key,value);
		return this;
	}
	public JsonObject putObject(String key, Map<String,Object> value) {
		put(key,value);
		return this;
	}
	public JsonObject putArray(String key, java.util.List<?> value) {
		put(key,value);
		return this;
	}

	// Put only when the value differs from its default (0, false, null or empty)

	public JsonObject putIntDef(String key, int value) {
		if(value!=0) {
			put(key,value);
		}
		return this;
	}
	public JsonObject putBooleanDef(String key, boolean value) {
		if(value) {
			put(key,value);
		}
		return this;
	}
	public JsonObject putStringDef(String key, String value) {
		if(value!=null && !value.isEmpty()) {
			put(key,value);
		}
		return this;
	}

	public String toJson(boolean compact) throws JsonException, IOException {
		return JsonJavaFactory.instance.toJson(this,compact);
	}

	@Override
	public String toString() {
		try {
			return JsonJavaFactory.instance.toJson(this,true);
		} catch(JsonException ex) {
			return super.toString();
		}
	}
}
