/*
 * Stores DateRange fields as their string form and parses them back on load with DateRange.parse.
 * This singleton skips null values on save and writes null on load when nothing usable is stored.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.binderimpl.DateRangeBinder;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.datetime.DateRange;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.pojo.DocumentSerializationProperty;

public class DocumentDateRangeBinder extends AbstractDocumentBinder<DateRange>{
	private static final DocumentDateRangeBinder binder=new DocumentDateRangeBinder();
	public static DocumentDateRangeBinder getInstance(){
		return binder;
	}
	private DocumentDateRangeBinder(){
		
	}
	@Override
	protected IJSONBinder<DateRange> getJsonBinder() {
		return DateRangeBinder.getInstance();
	}
	
	@Override
	public void processDocument2Pojo(Object obj, Document doc,DocumentSerializationProperty property)	throws JsonException {
		// Any exception from reading or parsing is logged only, and the field then receives null
		// rather than its previous value.
		DateRange value = null;
		try {
			String text = doc.getString(property.getJsonProperty());
			if (StringUtil.isNotEmpty(text)) {
				value = DateRange.parse(text);
			}
		} catch (Exception ex) {
			Platform.log(ex);
		}
		setValue(obj, property.getJavaField(), value);
	}
	@Override
	public void processPojo2Document(Object obj, Document doc,DocumentSerializationProperty property)	throws JsonException {
		DateRange value = getValue(obj, property.getJavaField());
		if (value != null){
			// toString output is what load hands to DateRange.parse, so the two must agree.
			doc.set(property.getJsonProperty(), value.toString());
		}
	}
}
