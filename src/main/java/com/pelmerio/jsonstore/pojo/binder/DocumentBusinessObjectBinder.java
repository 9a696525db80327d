/*
 * Binds a nested business object held in one POJO field. On save it turns the object into a map
 * with a JsonPojoSerializer and stores that map. On load it builds a new instance of the
 * property's container class from a stored JsonObject and passes it to the field's setter. Both
 * directions use one shared singleton whose serializer and deserializer are built once over the
 * annotation introspector.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.JsonPojoDeserializer;
import com.pelmerio.commons.json.binding.JsonPojoSerializer;
import com.pelmerio.commons.json.binding.binderimpl.BusinessObjectBinder;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.model.PojoJsonIntrospectorAnotationImpl;
import com.pelmerio.commons.serialize.annotations.SerializeScope;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.pojo.DocumentSerializationProperty;

import java.lang.reflect.Method;
import java.util.Map;

public class DocumentBusinessObjectBinder  extends AbstractDocumentBinder<Object>{
	private static final DocumentBusinessObjectBinder binder=new DocumentBusinessObjectBinder();
	private final JsonPojoSerializer pojoSerializer;
	private final JsonPojoDeserializer pojoDeSerializer;
	public static DocumentBusinessObjectBinder getInstance(){
		return binder;
	}
	private DocumentBusinessObjectBinder(){
		pojoSerializer=new JsonPojoSerializer(PojoJsonIntrospectorAnotationImpl.get());
		pojoDeSerializer=new JsonPojoDeserializer(PojoJsonIntrospectorAnotationImpl.get());
	}
	@Override
	protected IJSONBinder<Object> getJsonBinder() {
		return BusinessObjectBinder.getInstance();
	}
	@Override
	public void processPojo2Document(Object obj, Document doc,DocumentSerializationProperty property)throws JsonException{
		Object businessObject=getValue(obj, property.getJavaField());
		if (businessObject!=null){
			Map<String,Object> boMap=pojoSerializer.buildMapFromBusinessObject(businessObject);
			doc.set(property.getJsonProperty(), boMap);
		}
	}
	@Override
	public void processDocument2Pojo(Object obj, Document doc,DocumentSerializationProperty property) throws JsonException{
		Object value=doc.get(property.getJsonProperty());
		// Only a JsonObject is read; an absent, null or other-typed value leaves the field
		// unchanged.
		if (value!=null && value instanceof JsonObject){
			JsonObject json=(JsonObject)value;
			try{
				// The container class needs an accessible no-argument constructor. Any failure
				// here, in deserialization, or in finding or invoking the setter, is logged and
				// the field is left as it was.
				Object result=property.getContainerClass().newInstance();
				pojoDeSerializer.processJson2Object(json, result, SerializeScope.STORE);
				Method m=ServiceSupport.getSetterMethod(obj.getClass(), property.getJavaField(), property.getContainerClass());
				m.invoke(obj, result);
			}catch(Exception ex){
				Platform.log(ex);
			}
		}
	}

}
