/*
 * Copies a Set-valued POJO field to and from a JSON array in a document. On read, the stored value
 * must be a list. If its first element is a JSON object, each element becomes a new
 * container-class instance; otherwise each is coerced by the container class's type enforcer, and
 * a HashSet of the results is set on the field. On write, the set is copied into a list and stored
 * either as is or, for business objects, as a list of maps.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.JsonPojoDeserializer;
import com.pelmerio.commons.json.binding.JsonPojoSerializer;
import com.pelmerio.commons.json.binding.binderimpl.BusinessObjectBinder;
import com.pelmerio.commons.json.binding.binderimpl.SetBinder;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.json.binding.utils.enforcement.EnforcerFactory;
import com.pelmerio.commons.model.PojoJsonIntrospectorAnotationImpl;
import com.pelmerio.commons.serialize.annotations.SerializeScope;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.pojo.DocumentSerializationProperty;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocumentSetBinder extends AbstractDocumentBinder<Set<?>> {

	private static DocumentSetBinder binder = new DocumentSetBinder();
	private final JsonPojoSerializer pojoSerializer;
	private final JsonPojoDeserializer pojoDeSerializer;

	private DocumentSetBinder() {
		pojoSerializer = new JsonPojoSerializer(
				PojoJsonIntrospectorAnotationImpl.get());
		pojoDeSerializer = new JsonPojoDeserializer(
				PojoJsonIntrospectorAnotationImpl.get());

	}

	public static DocumentSetBinder getInstance() {
		return binder;
	}

	@Override
	protected IJSONBinder<Set<?>> getJsonBinder() {
		return (IJSONBinder) SetBinder.getInstance();
	}

	@Override
	public void processDocument2Pojo(Object obj, Document doc,
			DocumentSerializationProperty property) throws JsonException {
		Object value = doc.get(property.getJsonProperty());
		// An absent or non-list value leaves the field untouched.
		if (value != null && value instanceof List) {
			processList2Pojo(obj, property, value);
		}

	}

	public void processList2Pojo(Object obj,
			DocumentSerializationProperty property, Object value) {
		 List<?> lstValues = (List<?>) value;
		 if(!lstValues.isEmpty()){
			// Only the first element is tested; the JSON-object path then casts every element to
			// JsonObject.
			if (lstValues.get(0) instanceof JsonObject) {
				processJsonObjectList2Pojo(obj, property, lstValues);
			} else {
				// Duplicates in the stored array collapse here, and element order is not kept. Each
				// element is coerced to the container class, as the List binder does.
				Set<Object> setValues = new HashSet<Object>();
				for (Object val : lstValues) {
					setValues.add(EnforcerFactory.getTypeEnforcer(property.getContainerClass()).enforce(val));
				}
				setValue(obj, property.getJavaField(), setValues);
			}
		 } else {
		 	// An empty array gives a new modifiable empty set on the field.
		 	setValue(obj, property.getJavaField(), new HashSet<Object>());
		 }
	}

	public void processJsonObjectList2Pojo(Object obj,
			DocumentSerializationProperty property, List<?> lstValue) {
		// Results go to a list first and are then copied into a HashSet, so instances equal by
		// equals and hashCode collapse into one. Instances that fail to build or deserialize are
		// logged and skipped: three elements with one failure give at most two set members.
		List<Object> resultList = new ArrayList<Object>();
		for (Object jValue : lstValue) {
			JsonObject json = (JsonObject) jValue;
			try {
				Object result = property.getContainerClass().newInstance();
				pojoDeSerializer.processJson2Object(json, result,
						SerializeScope.STORE);
				resultList.add(result);
			} catch (Exception ex) {
				Platform.log(ex);
			}
		}
		try {
			Set<Object> setValues = new HashSet<Object>(resultList);
			// The setter is found by field name with a Set parameter; a failure is logged and the
			// field keeps its old value.
			Method m = ServiceSupport.getSetterMethod(obj.getClass(),
					property.getJavaField(), Set.class);
			m.invoke(obj, setValues);
		} catch (Exception ex) {
			Platform.log(ex);
		}
	}

	@Override
	public void processPojo2Document(Object obj, Document doc,
			DocumentSerializationProperty property) throws JsonException {
		Set<?> setValues = (Set<?>) getValue(obj, property.getJavaField());
		if (setValues!=null) {
			if (!setValues.isEmpty()) {
				// The set's iteration order fixes the array order and decides which element is
				// inspected below.
				List<Object> lstValues = new ArrayList<Object>(setValues);
				if (pojoSerializer.getInstructionBuilderFactory().getJSONBinder(
						lstValues.get(0).getClass()) instanceof BusinessObjectBinder) {
					List<Map<String, Object>> listOfObjectMaps = pojoSerializer
							.buildListOfMapsFromListOfPojo(lstValues);
					doc.set(property.getJsonProperty(), listOfObjectMaps);
				} else {
					doc.set(property.getJsonProperty(), lstValues);
				}
			} else {
				// An empty set is written as an empty array, which reads back as a new empty
				// HashSet; a null field writes nothing.
				doc.set(property.getJsonProperty(), Collections.emptyList());
			}
		}
	}
}
