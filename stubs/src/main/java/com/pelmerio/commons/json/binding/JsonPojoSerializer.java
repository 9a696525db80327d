// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.binding.binderimpl.MapProcessParameter;
import com.pelmerio.commons.model.PojoJsonIntrospectorAnotationImpl;
import com.pelmerio.commons.model.PojoJsonIntrospectorAnotationImpl.Property;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * Turns business objects (SerializeObject classes) into JSON objects.
 */
public class JsonPojoSerializer {

	private final PojoJsonIntrospectorAnotationImpl introspector;

	public JsonPojoSerializer(PojoJsonIntrospectorAnotationImpl introspector) {
		this.introspector = introspector;
	}

	public InstructionBuilderFactory getInstructionBuilderFactory() {
		return introspector.getInstructionBuilderFactory();
	}

	/** The JSON object of the object's fields for the store. */
	public JsonObject buildMapFromBusinessObject(Object businessObject) throws JsonException {
		return buildMapFromBusinessObject(businessObject, SerializeScope.STORE);
	}

	/** The JSON object of the object's fields in the scope (null for all); null values are left out. */
	public JsonObject buildMapFromBusinessObject(Object businessObject, SerializeScope scope) throws JsonException {
		JsonObject map = new JsonObject();
		for(Property p: introspector.getProperties(businessObject.getClass())) {
			if(p.isInScope(scope)) {
				try {
					p.binder.processPojo2Map(new MapProcessParameter(map, businessObject, p.jsonProperty, p.javaField, p.containerClass, scope));
				} catch(RuntimeException ex) {
					throw new JsonException(ex, "Cannot serialize the field {0}", p.javaField);
				}
			}
		}
		return map;
	}

	/** The JSON objects of the objects' fields for the store. */
	public List<Map<String,Object>> buildListOfMapsFromListOfPojo(List<?> pojos) throws JsonException {
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>(pojos.size());
		for(Object o: pojos) {
			list.add(buildMapFromBusinessObject(o));
		}
		return list;
	}
}
