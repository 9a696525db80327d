/*
 * Stores DateOnlyRange fields as text. Save writes value.toString(), and load rebuilds the range
 * with DateOnlyRange.parse. A null range is not written on save, so an earlier stored string under
 * that name stays in the Document.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.binderimpl.DateOnlyRangeBinder;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.datetime.DateOnlyRange;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.pojo.DocumentSerializationProperty;

public class DocumentDateOnlyRangeBinder extends AbstractDocumentBinder<DateOnlyRange>{
	private static final DocumentDateOnlyRangeBinder binder=new DocumentDateOnlyRangeBinder();
	public static DocumentDateOnlyRangeBinder getInstance(){
		return binder;
	}
	private DocumentDateOnlyRangeBinder(){
		
	}
	@Override
	protected IJSONBinder<DateOnlyRange> getJsonBinder() {
		return DateOnlyRangeBinder.getInstance();
	}
	
	@Override
	public void processDocument2Pojo(Object obj, Document doc,DocumentSerializationProperty property)	throws JsonException {
		// Null by default: empty or missing text, or a parse error that is logged and swallowed,
		// sets the field to null.
		DateOnlyRange value = null;
		try {
			String text = doc.getString(property.getJsonProperty());
			if (StringUtil.isNotEmpty(text)) {
				value = DateOnlyRange.parse(text);
			}
		} catch (Exception ex) {
			Platform.log(ex);
		}
		setValue(obj, property.getJavaField(), value);
	}
	@Override
	public void processPojo2Document(Object obj, Document doc,DocumentSerializationProperty property)	throws JsonException {
		DateOnlyRange value = getValue(obj, property.getJavaField());
		if (value != null){
			// The stored string must round-trip through DateOnlyRange.parse for load to restore
			// the same range.
			doc.set(property.getJsonProperty(), value.toString());
		}
	}
}
