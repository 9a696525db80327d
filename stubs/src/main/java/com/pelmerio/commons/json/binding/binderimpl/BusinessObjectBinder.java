// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.json.binding.JsonPojoDeserializer;
import com.pelmerio.commons.json.binding.JsonPojoSerializer;
import com.pelmerio.commons.model.PojoJsonIntrospectorAnotationImpl;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * Fields holding a SerializeObject class, written as a JSON object of its Serialize fields. The
 * class needs a no-argument constructor.
 */
public class BusinessObjectBinder extends AbstractBinder<Object> {
	private static final BusinessObjectBinder instance = new BusinessObjectBinder();

	public static BusinessObjectBinder getInstance() {
		return instance;
	}

	@Override
	public Object fromJson(Object json, Class<?> type, SerializeScope scope) {
		try {
			Object o = type.getDeclaredConstructor().newInstance();
			new JsonPojoDeserializer(PojoJsonIntrospectorAnotationImpl.get()).processJson2Object(JsonUtil.asObject(json), o, scope);
			return o;
		} catch(JsonException | ReflectiveOperationException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	@Override
	public Object toJson(Object value, SerializeScope scope) {
		try {
			return new JsonPojoSerializer(PojoJsonIntrospectorAnotationImpl.get()).buildMapFromBusinessObject(value, scope);
		} catch(JsonException ex) {
			throw new IllegalArgumentException(ex);
		}
	}
}
