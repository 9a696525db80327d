/*
 * Copies a Map-valued POJO field to and from a document property. On read, the stored value must
 * be a map. If its values are JSON objects, each becomes a new container-class instance; otherwise
 * the map goes through MapBinder's value check, and the result is set on the field. On write, each
 * value becomes a map when the container class has a business-object binder; otherwise the base
 * class handles the write.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.JsonPojoDeserializer;
import com.pelmerio.commons.json.binding.JsonPojoSerializer;
import com.pelmerio.commons.json.binding.binderimpl.BusinessObjectBinder;
import com.pelmerio.commons.json.binding.binderimpl.MapBinder;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.model.PojoJsonIntrospectorAnotationImpl;
import com.pelmerio.commons.serialize.annotations.SerializeScope;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.pojo.DocumentSerializationProperty;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DocumentMapBinder extends AbstractDocumentBinder<Map<String,?>> {

	/**
	 * Built when the class loads; the private constructor makes getInstance the only way to reach
	 * it.
	 */
	private static DocumentMapBinder binder = new DocumentMapBinder();
	private final JsonPojoSerializer pojoSerializer;
	private final JsonPojoDeserializer pojoDeSerializer;

	private DocumentMapBinder() {
		pojoSerializer=new JsonPojoSerializer(PojoJsonIntrospectorAnotationImpl.get());
		pojoDeSerializer=new JsonPojoDeserializer(PojoJsonIntrospectorAnotationImpl.get());
	}

	public static DocumentMapBinder getInstance() {
		return binder;
	}

	@Override
	protected IJSONBinder<Map<String,?>> getJsonBinder() {
		// The raw cast fits MapBinder's instance to Map<String,?>, and processMap2Pojo casts it
		// back to MapBinder to call checkValues.
		return (IJSONBinder)MapBinder.getInstance();
	}

	@Override
	public void processDocument2Pojo(Object obj, Document doc, DocumentSerializationProperty property)
			throws JsonException {
		Object value = doc.get(property.getJsonProperty());
		// An absent or non-map value leaves the field untouched, and any exception from the
		// conversion comes out wrapped in JsonException.
		if (value != null && value instanceof Map ) {
			try{
				processMap2Pojo(obj, property, value);
			}catch(Exception e){
				throw new JsonException(e);
			}
		}
	}

	public void processMap2Pojo(Object obj,
			DocumentSerializationProperty property, Object value) {
		Map<String,?> mapValue=((Map<String,?>) value);
		// An empty stored map sets a new modifiable empty map on the field.
		if(!mapValue.isEmpty()) {
			// The first entry decides whether the values are JSON objects to be turned into POJOs
			if(mapValue.entrySet().iterator().next().getValue() instanceof JsonObject){
				processJsonObjectMap2Pojo(obj, property, mapValue);
			}else {
				setValue(obj, property.getJavaField(),
						((MapBinder)(Object)getJsonBinder()).checkValues(mapValue, property.getContainerClass()));
			}
		}else{
			setValue(obj, property.getJavaField(),new HashMap<String,Object>());
		}

	}

	/**
	 * Every value is cast to JsonObject and filled into a fresh container-class instance, which
	 * needs a no-arg constructor. An entry that fails to build or deserialize is logged and
	 * dropped: with keys a and b where b fails, the field gets a map holding only a.
	 */
	public void processJsonObjectMap2Pojo(Object obj,
			DocumentSerializationProperty property, Map<String, ?> mapValue) {
		Map<String,Object> resultMap = new HashMap<String,Object>();
		for(String key : mapValue.keySet()){
			JsonObject json=(JsonObject)mapValue.get(key);
			try {
				Object result = property.getContainerClass().newInstance();
				pojoDeSerializer.processJson2Object(json, result, SerializeScope.STORE);
				resultMap.put(key,result);
			} catch (Exception ex) {
				Platform.log(ex);
			}
		}
		try {
			// The setter is found by field name with a Map parameter; if lookup or invocation
			// fails, this is logged and the field keeps its old value.
			Method m = ServiceSupport.getSetterMethod(obj.getClass(),property.getJavaField(),Map.class);
			m.invoke(obj,resultMap);
		} catch (Exception ex) {
			Platform.log(ex);
		}
	}

	@Override
	public void processPojo2Document(Object obj, Document doc, DocumentSerializationProperty property)
			throws JsonException {
		// The binder is chosen from the declared container class, not from the runtime classes of
		// the values.
		IJSONBinder<?> iBinder = pojoSerializer.getInstructionBuilderFactory().getJSONBinder(property.getContainerClass());
		Map<String,?> mapValues = (Map<String,?>) getValue(obj, property.getJavaField());
		// A null field writes nothing, so the document's property stays as it was.
		if(mapValues!=null) {
			if(!mapValues.isEmpty()) {
				if (iBinder instanceof BusinessObjectBinder) {
					Map<String,Map<String,Object>> mapOfObjectMaps =new HashMap<String,Map<String,Object>>();
					for(String key : mapValues.keySet()){
						Map<String,Object> boMap = pojoSerializer.buildMapFromBusinessObject(mapValues.get(key));
						mapOfObjectMaps.put(key, boMap);
					}
					doc.set(property.getJsonProperty(), mapOfObjectMaps);
				} else {
					super.processPojo2Document(obj,doc,property);
				}
			}else{
				// Read back, this empty map makes processMap2Pojo set a new HashMap.
				doc.set(property.getJsonProperty(),Collections.emptyMap());
			}
		}
	}

}
