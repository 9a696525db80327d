/*
 * Extends the JSON binder contract with two steps that copy one mapped property between a POJO and
 * a stored Document, one step for each direction.
 */
package com.pelmerio.jsonstore.pojo;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.jsonstore.Document;

public interface IDocumentBinder<T> extends IJSONBinder<T> {
	public void processPojo2Document(Object obj,Document doc,DocumentSerializationProperty property) throws JsonException;
	public void processDocument2Pojo(Object obj, Document doc,DocumentSerializationProperty property)throws JsonException ;

}
