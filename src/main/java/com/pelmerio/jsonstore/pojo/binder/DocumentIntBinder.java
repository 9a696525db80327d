/*
 * Singleton binder for Integer fields with no overrides: the base class copies the value, and
 * IntBinder does the JSON binding and field access.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.binderimpl.IntBinder;

public class DocumentIntBinder extends AbstractDocumentBinder<Integer>{
	private static final DocumentIntBinder binder=new DocumentIntBinder();
	public static DocumentIntBinder getInstance(){
		return binder;
	}
	private DocumentIntBinder(){
		
	}
	@Override
	protected IJSONBinder<Integer> getJsonBinder() {
		return IntBinder.getInstance();
	}
	
}
