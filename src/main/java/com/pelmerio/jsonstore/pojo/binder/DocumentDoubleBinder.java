/*
 * Singleton binder for Double fields that saves through the base path and, on load, converts any
 * stored numeric type to double.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.binderimpl.DoubleBinder;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.pojo.DocumentSerializationProperty;

public class DocumentDoubleBinder extends AbstractDocumentBinder<Double>{
	private static DocumentDoubleBinder binder=new DocumentDoubleBinder();
	public static DocumentDoubleBinder getInstance(){
		return binder;
	}
	private DocumentDoubleBinder(){
		
	}
	@Override
	protected IJSONBinder<Double> getJsonBinder() {
		return DoubleBinder.getInstance();
	}
	@Override
	public void processDocument2Pojo(Object obj, Document doc,DocumentSerializationProperty property)	throws JsonException {
		// Accepts a Double directly and widens an Integer or any other Number; for example, a
		// stored Long 3 becomes 3.0. A missing, null or non-numeric value leaves the field
		// unchanged.
		Object value=doc.get(property.getJsonProperty());
		if (value instanceof Double){
			setValue(obj, property.getJavaField(), (Double)value);
		}else if (value instanceof Integer){
			setValue(obj, property.getJavaField(), ((Integer)value).doubleValue());
		}else if (value instanceof Number){
			setValue(obj, property.getJavaField(), ((Number)value).doubleValue());
		}
	}
	
}
