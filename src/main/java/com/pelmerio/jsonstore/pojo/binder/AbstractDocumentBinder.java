/*
 * Base class for per-type document binders. The two Document-facing methods move one property
 * between a POJO and a Document. Every IJSONBinder method, including the field reads and writes,
 * forwards to the JSON binder that the subclass returns from getJsonBinder. Subclasses override
 * the Document methods when the stored form differs from the Java value, and still reuse getValue
 * and setValue for bean access.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.binderimpl.MapProcessParameter;
import com.pelmerio.commons.json.binding.binderimpl.ProcessParameter;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.pojo.DocumentSerializationProperty;
import com.pelmerio.jsonstore.pojo.IDocumentBinder;

public abstract class AbstractDocumentBinder<T> implements IDocumentBinder<T>{

	@Override
	public void processPojo2Document(Object obj,Document doc,DocumentSerializationProperty property) throws JsonException{
		// A null field value is skipped, so any entry already stored under the JSON name stays as
		// it was.
		T value =getValue(obj, property.getJavaField());
		if (value != null)
			doc.set(property.getJsonProperty(),value);
	}
	protected abstract IJSONBinder<T> getJsonBinder();
	@Override
	public void processDocument2Pojo(Object obj, Document doc,DocumentSerializationProperty property)throws JsonException {
		// The field is written only when the key exists and holds a non-null value. The cast is
		// unchecked, so a stored value of another type reaches setValue as it is.
		if (doc.has(property.getJsonProperty())) {
			T value = (T) doc.get(property.getJsonProperty());
			if (value != null)
				setValue(obj, property.getJavaField(), value);
		}
	}
	@Override
	public void process2JSON(ProcessParameter processParameter) {
		getJsonBinder().process2JSON(processParameter);
	}
	@Override
	public void processValue2JSON(ProcessParameter processParameter,
			Object value) {
		getJsonBinder().processValue2JSON(processParameter, value);
		
	}
	@Override
	public void processJSON2Object(ProcessParameter processParameter) {
		getJsonBinder().processJSON2Object(processParameter);
		
	}
	@Override
	public T getValue(Object object, String fieldName) {
		return getJsonBinder().getValue(object, fieldName);
	}
	@Override
	public void setValue(Object object, String fieldName, T value) {
		getJsonBinder().setValue(object, fieldName, value);
		
	}
	@Override
	public void processSingelValue2JSON(ProcessParameter processParameter,
			Object value) {
		getJsonBinder().processSingelValue2JSON(processParameter, value);
		
	}
	@Override
	public void processPojo2Map(MapProcessParameter pmParameter) {
		getJsonBinder().processPojo2Map(pmParameter);
		
	}

}
