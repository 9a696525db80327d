// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * One binder step: the JSON object, the POJO, the JSON property and java field it binds, the
 * container class (the element type of collections, else the field type) and the scope.
 */
public class ProcessParameter {
	private final JsonObject json;
	private final Object object;
	private final String jsonProperty;
	private final String javaField;
	private final Class<?> containerClass;
	private final SerializeScope scope;

	public ProcessParameter(JsonObject json, Object object, String jsonProperty, String javaField, Class<?> containerClass, SerializeScope scope) {
		this.json = json;
		this.object = object;
		this.jsonProperty = jsonProperty;
		this.javaField = javaField;
		this.containerClass = containerClass;
		this.scope = scope;
	}

	public JsonObject getJson() {
		return json;
	}
	public Object getObject() {
		return object;
	}
	public String getJsonProperty() {
		return jsonProperty;
	}
	public String getJavaField() {
		return javaField;
	}
	public Class<?> getContainerClass() {
		return containerClass;
	}
	public SerializeScope getScope() {
		return scope;
	}
}
