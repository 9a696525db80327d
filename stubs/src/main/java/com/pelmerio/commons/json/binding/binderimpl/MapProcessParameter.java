// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import java.util.Map;

import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * A binder step whose target is a plain map instead of a JSON object.
 */
public class MapProcessParameter extends ProcessParameter {
	private final Map<String,Object> map;

	public MapProcessParameter(Map<String,Object> map, Object object, String jsonProperty, String javaField, Class<?> containerClass, SerializeScope scope) {
		super(null, object, jsonProperty, javaField, containerClass, scope);
		this.map = map;
	}

	public Map<String,Object> getMap() {
		return map;
	}
}
