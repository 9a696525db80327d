/*
 * Stores a TimeOnlyRange field as the text its toString gives and reads it back with
 * TimeOnlyRange.parse, so a round trip relies on parse accepting that text.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.binderimpl.TimeOnlyRangeBinder;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.datetime.TimeOnlyRange;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.pojo.DocumentSerializationProperty;

public class DocumentTimeOnlyRangeBinder extends AbstractDocumentBinder<TimeOnlyRange> {
	
	private static final DocumentTimeOnlyRangeBinder binder = new DocumentTimeOnlyRangeBinder();

	private DocumentTimeOnlyRangeBinder(){
	}

	public static DocumentTimeOnlyRangeBinder getInstance(){
		return binder;
	}

	@Override
	protected IJSONBinder<TimeOnlyRange> getJsonBinder() {
		return TimeOnlyRangeBinder.getInstance();
	}
	
	@Override
	public void processDocument2Pojo(Object obj, Document doc, DocumentSerializationProperty property) throws JsonException {
		// Starts as null, so a missing or empty property, or text that fails to parse (logged, not
		// thrown), sets the field to null rather than keeping its previous value.
		TimeOnlyRange value = null;
		try {
			String text = doc.getString(property.getJsonProperty());
			if(StringUtil.isNotEmpty(text)) {
				value = TimeOnlyRange.parse(text);
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		setValue(obj, property.getJavaField(), value);
	}

	@Override
	public void processPojo2Document(Object obj, Document doc, DocumentSerializationProperty property) throws JsonException {
		TimeOnlyRange value = getValue(obj, property.getJavaField());
		// A null field writes nothing, leaving any existing property in the document unchanged.
		if(value!=null) {
			doc.set(property.getJsonProperty(), value.toString());
		}
	}
}
