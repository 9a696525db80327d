// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import java.util.LinkedHashMap;
import java.util.Map;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * Map fields with string keys, written as a JSON object; the container class is the value type.
 */
public class MapBinder extends AbstractBinder<Map<String,Object>> {
	private static final MapBinder instance = new MapBinder();

	public static MapBinder getInstance() {
		return instance;
	}

	@Override
	public Map<String,Object> fromJson(Object json, Class<?> type, SerializeScope scope) {
		JsonObject o = JsonUtil.asObject(json);
		return convert(o!=null ? o : new JsonObject(), type, scope);
	}

	/** Returns a copy of the map with each value converted to the value class. */
	public Map<String,Object> checkValues(Map<String,?> map, Class<?> valueClass) {
		return convert(map, valueClass, null);
	}

	private static Map<String,Object> convert(Map<String,?> map, Class<?> valueClass, SerializeScope scope) {
		Map<String,Object> result = new LinkedHashMap<String,Object>();
		for(Map.Entry<String,?> e: map.entrySet()) {
			result.put(e.getKey(), valueFromJson(e.getValue(), valueClass, scope));
		}
		return result;
	}

	@Override
	public Object toJson(Map<String,Object> value, SerializeScope scope) {
		JsonObject o = new JsonObject();
		for(Map.Entry<String,Object> e: value.entrySet()) {
			o.put(e.getKey(), valueToJson(e.getValue(), scope));
		}
		return o;
	}
}
