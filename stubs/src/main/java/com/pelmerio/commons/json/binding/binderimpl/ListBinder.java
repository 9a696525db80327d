// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * List fields, written as a JSON array; each element goes through the binder of its class (the
 * container class when read).
 */
public class ListBinder extends AbstractBinder<List<?>> {
	private static final ListBinder instance = new ListBinder();

	public static ListBinder getInstance() {
		return instance;
	}

	@Override
	public List<?> fromJson(Object json, Class<?> type, SerializeScope scope) {
		return (List<?>)fromJsonArray(json, type, scope, new ArrayList<Object>());
	}

	@Override
	public Object toJson(List<?> value, SerializeScope scope) {
		return toJsonArray(value, scope);
	}

	/** Adds the JSON array's items (a single value is one item) converted to type into target. */
	static Collection<Object> fromJsonArray(Object json, Class<?> type, SerializeScope scope, Collection<Object> target) {
		for(Object item: JsonArray.asArray(json)) {
			target.add(valueFromJson(item, type, scope));
		}
		return target;
	}

	static JsonArray toJsonArray(Collection<?> values, SerializeScope scope) {
		JsonArray a = new JsonArray(values.size());
		for(Object v: values) {
			a.add(valueToJson(v, scope));
		}
		return a;
	}
}
