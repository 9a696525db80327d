/*
 * Binds List fields. On save, a list whose first element maps to a BusinessObjectBinder is stored
 * as a list of maps, other non-empty lists go through the base path, and an empty list is stored
 * as an empty list. On load, a stored list becomes a new list, either of container-class instances
 * deserialized from JSON or of scalars passed through a type enforcer, and that list is set on the
 * POJO. The kind of list is decided from its first element only.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.JsonPojoDeserializer;
import com.pelmerio.commons.json.binding.JsonPojoSerializer;
import com.pelmerio.commons.json.binding.binderimpl.BusinessObjectBinder;
import com.pelmerio.commons.json.binding.binderimpl.ListBinder;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.json.binding.utils.enforcement.EnforcerFactory;
import com.pelmerio.commons.model.PojoJsonIntrospectorAnotationImpl;
import com.pelmerio.commons.serialize.annotations.SerializeScope;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.pojo.DocumentSerializationProperty;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DocumentListBinder extends AbstractDocumentBinder<List<?>>{
	private static DocumentListBinder binder=new DocumentListBinder();
	private final JsonPojoSerializer pojoSerializer;
	private final JsonPojoDeserializer pojoDeSerializer;
	public static DocumentListBinder getInstance(){
		return binder;
	}
	private DocumentListBinder(){
		pojoSerializer=new JsonPojoSerializer(PojoJsonIntrospectorAnotationImpl.get());
		pojoDeSerializer=new JsonPojoDeserializer(PojoJsonIntrospectorAnotationImpl.get());
	}
	@Override
	protected IJSONBinder<List<?>> getJsonBinder() {
		return ListBinder.getInstance();
	}
	@Override
	public void processDocument2Pojo(Object obj, Document doc,DocumentSerializationProperty property) throws JsonException {
		Object value=doc.get(property.getJsonProperty());
		// Anything other than a non-null List leaves the field unchanged. Exceptions raised while
		// converting are rethrown wrapped in JsonException.
		if (value!=null && value instanceof List){
			try{
				processList2Pojo(obj, property, value);
			}catch(Exception e){
				throw new JsonException(e);
			}
		}
	}
	public void processList2Pojo(Object obj,
			DocumentSerializationProperty property, Object value) {
		List<Object> lstValue=(List<Object>)value;
		if (!lstValue.isEmpty()){
			//First Test if this is a list of JSON objects
			if (!(lstValue.get(0) instanceof JsonObject)){
				// Each element goes through the type enforcer chosen for the container class, and
				// the new list replaces the field value.
				List<Object> values=new ArrayList<Object>();
				for(Object val:lstValue){
					values.add(enforceType(val, property.getContainerClass()));
				}
				setValue(obj, property.getJavaField(), values);
			}else{
				processJsonObjectList2Pojo(obj, property, lstValue);
			}
		}else{
			// An empty stored list sets a new modifiable empty list on the POJO.
			setValue(obj, property.getJavaField(), new ArrayList<Object>());
		}
	}
	
	private Object enforceType(Object value,Class<?> containerClass){
		return EnforcerFactory.getTypeEnforcer(containerClass).enforce(value);
	}
	
	public void processJsonObjectList2Pojo(Object obj,
			DocumentSerializationProperty property, List<?> lstValue) {
		List<Object> resultList=new ArrayList<Object>();
		for(Object jValue:lstValue){
			JsonObject json=(JsonObject)jValue;
			try{
				// An element that fails to instantiate or deserialize is logged and dropped, so
				// the result can be shorter than the stored list.
				Object result=property.getContainerClass().newInstance();
				pojoDeSerializer.processJson2Object(json, result,SerializeScope.STORE);
				resultList.add(result);
			}catch(Exception ex){
				Platform.log(ex);
			}
		}
		Method m;
		try {
			// The setter is looked up with a List parameter type; a missing setter or a failed
			// invocation is only logged, and the field keeps its value.
			m = ServiceSupport.getSetterMethod(obj.getClass(), property.getJavaField(), List.class);
			m.invoke(obj, resultList);
		} catch (Exception e) {
			Platform.log(e);
		}
	}
	@Override
	public void processPojo2Document(Object obj, Document doc,DocumentSerializationProperty property) throws JsonException {
		@SuppressWarnings("unchecked")
		List<Object> listValues=(List<Object>)getValue(obj, property.getJavaField());
		if (listValues!=null){
			if (listValues.isEmpty()){
				// The empty list is written explicitly so that load sees an empty List and sets a
				// fresh ArrayList instead of skipping the field.
				doc.set(property.getJsonProperty(), Collections.EMPTY_LIST);
			}else{
				// Only the first element's class picks the path, so a list mixing business objects
				// and scalars is handled however its first element dictates.
				if (pojoSerializer.getInstructionBuilderFactory().getJSONBinder(listValues.get(0).getClass()) instanceof BusinessObjectBinder){
					List<Map<String,Object>> listOfObjectMaps=pojoSerializer.buildListOfMapsFromListOfPojo(listValues);
					doc.set(property.getJsonProperty(), listOfObjectMaps);
				}else{
					super.processPojo2Document(obj, doc, property);
				}
			}
		}
	}
	
}
