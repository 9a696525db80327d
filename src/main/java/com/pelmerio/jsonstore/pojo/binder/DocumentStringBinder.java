/*
 * Binds String fields with no overrides: the base class does all document conversion, using the
 * shared StringBinder that getJsonBinder returns.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.binderimpl.StringBinder;

public class DocumentStringBinder extends AbstractDocumentBinder<String>{

	private static DocumentStringBinder binder = new DocumentStringBinder();

	private DocumentStringBinder(){
	}

	public static DocumentStringBinder getInstance(){
		return binder;
	}

	@Override
	protected IJSONBinder<String> getJsonBinder() {
		return StringBinder.getInstance();
	}


}
