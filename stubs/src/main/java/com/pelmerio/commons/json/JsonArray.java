// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A JSON array: a List of Java JSON values, with typed accessors.
 */
public class JsonArray extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	public JsonArray() {
	}

	public JsonArray(int capacity) {
		super(capacity);
	}

	public JsonArray(Collection<?> values) {
		super(values);
	}

	public JsonArray(Object[] values) {
		super(values.length);
		for(Object v: values) {
			add(v);
		}
	}

	/**
	 * Parses a JSON text that must hold an array.
	 */
	public static JsonArray fromJson(String json) throws JsonException {
		Object o = JsonJavaFactory.instance.fromJson(json);
		if(o instanceof JsonArray) {
			return (JsonArray)o;
		}
		throw new JsonException(null,"The JSON text is not an array: {0}",json);
	}

	/**
	 * Returns the value as a JsonArray: null stays null, a JsonArray is returned as is, another
	 * List or a Java array is copied, and a single value becomes a one item array.
	 */
	public static JsonArray asArray(Object o) {
		if(o==null) {
			return null;
		}
		if(o instanceof JsonArray) {
			return (JsonArray)o;
		}
		if(o instanceof Collection) {
			return new JsonArray((Collection<?>)o);
		}
		if(o instanceof Object[]) {
			return new JsonArray((Object[])o);
		}
		JsonArray a = new JsonArray();
		a.add(o);
		return a;
	}

	public int length() {
		return size();
	}

	/** Returns the item at index, or null when the index is out of range. */
	public Object opt(int index) {
		return index>=0 && index<size() ? get(index) : null;
	}

	public JsonArray put(Object value) {
		add(value);
		return this;
	}

	public String getString(int index) {
		return JsonUtil.asString(opt(index));
	}
	public int getInt(int index) {
		Number n = JsonUtil.toNumber(opt(index));
		return n!=null ? n.intValue() : 0;
	}
	/** Like JsonObject.getObject(), a Map is replaced in place by a JsonObject. */
	public JsonObject getObject(int index) {
		Object v = opt(index);
		JsonObject o = JsonUtil.asObject(v);
		if(o!=v && o!=null) {
			set(index,o);
		}
		return o;
	}
	public JsonObject getAsObject(int index) {
		return getObject(index);
	}
	public String getAsString(int index) {
		return getString(index);
	}
	public String optString(int index) {
		return getString(index);
	}
	public int optInt(int index) {
		return getInt(index);
	}
	public JsonObject optJSONObject(int index) {
		return getObject(index);
	}

	public String[] toStringArray() {
		String[] s = new String[size()];
		for(int i=0; i<s.length; i++) {
			s[i] = getString(i);
		}
		return s;
	}

	public String toJson(boolean compact) throws JsonException {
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
