/*
 * Stores enum fields by constant name and rebuilds them on load from the property's container
 * class, which must be the enum type itself.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.binderimpl.ENumBinder;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.pojo.DocumentSerializationProperty;

public class DocumentEnumBinder extends AbstractDocumentBinder<Enum<?>>{
	private static DocumentEnumBinder binder=new DocumentEnumBinder();
	public static DocumentEnumBinder getInstance(){
		return binder;
	}
	private DocumentEnumBinder(){
		
	}
	@Override
	protected IJSONBinder<Enum<?>> getJsonBinder() {
		return ENumBinder.getInstance();
	}
	
	@Override
	public void processPojo2Document(Object obj, Document doc,DocumentSerializationProperty property)	throws JsonException {
		Enum<?> value = (Enum)getValue(obj, property.getJavaField());
		if (value != null){
			// A null field removes the key, so a cleared enum does not keep its previously stored
			// name.
			doc.set(property.getJsonProperty(), value.name());
		}else{
			doc.remove(property.getJsonProperty());
		}
	}

	@SuppressWarnings({"unchecked"})
	@Override
	public void processDocument2Pojo(Object obj, Document doc,DocumentSerializationProperty property)	throws JsonException {
		String value = doc.getString(property.getJsonProperty());
		if (!StringUtil.isEmpty(value)){
			Class cl=property.getContainerClass();
			// Enum.valueOf throws IllegalArgumentException when the stored name matches no
			// constant of the container class, and nothing here catches it.
			Enum<?> enumValue=Enum.valueOf(cl, value);
			System.out.println("value is"+value+" / Enum: "+enumValue);
			setValue(obj, property.getJavaField(), enumValue);
		}
	}

}
