/*
 * Stores DateOnly fields as text. Save writes value.toString() under the JSON name, and load
 * parses that text back with DateOnly.parse. A null field is not written on save, so any older
 * stored text remains.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.binderimpl.DateOnlyBinder;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.datetime.DateOnly;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.pojo.DocumentSerializationProperty;

public class DocumentDateOnlyBinder extends AbstractDocumentBinder<DateOnly>{
	private static final DocumentDateOnlyBinder binder=new DocumentDateOnlyBinder();
	public static DocumentDateOnlyBinder getInstance(){
		return binder;
	}
	private DocumentDateOnlyBinder(){
		
	}
	@Override
	protected IJSONBinder<DateOnly> getJsonBinder() {
		return DateOnlyBinder.getInstance();
	}
	@Override
	public void processDocument2Pojo(Object obj, Document doc,DocumentSerializationProperty property)	throws JsonException {
		// Starts as null, so a missing or empty string, or a parse failure that is only logged,
		// clears the field instead of keeping its old value.
		DateOnly value = null;
		try {
			String text = doc.getString(property.getJsonProperty());
			if (StringUtil.isNotEmpty(text)) {
				value = DateOnly.parse(text);
			}
		} catch (Exception ex) {
			Platform.log(ex);
		}
		setValue(obj, property.getJavaField(), value);
	}
	@Override
	public void processPojo2Document(Object obj, Document doc,DocumentSerializationProperty property)	throws JsonException {
		DateOnly value = getValue(obj, property.getJavaField());
		if (value != null){
			// The text must be a form that DateOnly.parse accepts, because load reads it back that
			// way.
			doc.set(property.getJsonProperty(), value.toString());
		}
	}
}
