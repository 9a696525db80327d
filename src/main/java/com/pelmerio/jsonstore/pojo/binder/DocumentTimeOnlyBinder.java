/*
 * Stores a TimeOnly field as the text its toString gives and reads it back with TimeOnly.parse, so
 * a round trip relies on parse accepting that text.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.binderimpl.TimeOnlyBinder;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.datetime.TimeOnly;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.pojo.DocumentSerializationProperty;

public class DocumentTimeOnlyBinder extends AbstractDocumentBinder<TimeOnly> {
	
	private static final DocumentTimeOnlyBinder binder = new DocumentTimeOnlyBinder();

	private DocumentTimeOnlyBinder(){
	}

	public static DocumentTimeOnlyBinder getInstance(){
		return binder;
	}

	@Override
	protected IJSONBinder<TimeOnly> getJsonBinder() {
		return TimeOnlyBinder.getInstance();
	}
	
	@Override
	public void processDocument2Pojo(Object obj, Document doc, DocumentSerializationProperty property) throws JsonException {
		// Starts as null, so a missing or empty property, or text that fails to parse (logged, not
		// thrown), sets the field to null rather than leaving its old value.
		TimeOnly value = null;
		try {
			String text = doc.getString(property.getJsonProperty());
			if(StringUtil.isNotEmpty(text)) {
				value = TimeOnly.parse(text);
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		setValue(obj, property.getJavaField(), value);
	}

	@Override
	public void processPojo2Document(Object obj, Document doc, DocumentSerializationProperty property) throws JsonException {
		TimeOnly value = getValue(obj, property.getJavaField());
		// A null field writes nothing, leaving any existing property in the document as it was.
		if(value!=null) {
			doc.set(property.getJsonProperty(), value.toString());
		}
	}
}
