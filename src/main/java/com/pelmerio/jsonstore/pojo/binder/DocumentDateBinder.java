/*
 * Singleton binder for Date fields: saving uses the base path with DateBinder, while loading reads
 * through Document.getDate.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.binderimpl.DateBinder;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.pojo.DocumentSerializationProperty;

import java.util.Date;

public class DocumentDateBinder extends AbstractDocumentBinder<Date>{
	private static final DocumentDateBinder binder=new DocumentDateBinder();
	public static DocumentDateBinder getInstance(){
		return binder;
	}
	private DocumentDateBinder(){
		
	}
	@Override
	protected IJSONBinder<Date> getJsonBinder() {
		return DateBinder.getInstance();
	}
	@Override
	public void processDocument2Pojo(Object obj, Document doc,DocumentSerializationProperty property)	throws JsonException {
		// Unlike the base class there is no has-check or null-check, so whatever getDate returns
		// for the key, including null, is written to the field.
		Date value = doc.getDate(property.getJsonProperty());
		setValue(obj, property.getJavaField(), value);
	}
	
}
