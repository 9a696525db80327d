// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.binding.binderimpl.ProcessParameter;
import com.pelmerio.commons.model.PojoJsonIntrospectorAnotationImpl;
import com.pelmerio.commons.model.PojoJsonIntrospectorAnotationImpl.Property;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * Fills business objects (SerializeObject classes) from JSON objects.
 */
public class JsonPojoDeserializer {

	private final PojoJsonIntrospectorAnotationImpl introspector;

	public JsonPojoDeserializer(PojoJsonIntrospectorAnotationImpl introspector) {
		this.introspector = introspector;
	}

	/** Sets the object's fields in the scope (null for all) from the JSON properties present. */
	public void processJson2Object(JsonObject json, Object object, SerializeScope scope) throws JsonException {
		for(Property p: introspector.getProperties(object.getClass())) {
			if(p.isInScope(scope)) {
				try {
					p.binder.processJSON2Object(new ProcessParameter(json, object, p.jsonProperty, p.javaField, p.containerClass, scope));
				} catch(RuntimeException ex) {
					throw new JsonException(ex, "Cannot read the field {0}", p.javaField);
				}
			}
		}
	}
}
