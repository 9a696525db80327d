/*
 * Singleton binder for Boolean fields that keeps the base copy behavior and delegates all JSON
 * binding and field access to BooleanBinder.
 */
package com.pelmerio.jsonstore.pojo.binder;

import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.binderimpl.BooleanBinder;

public class DocumentBooleanBinder extends AbstractDocumentBinder<Boolean>{
	private static final DocumentBooleanBinder binder=new DocumentBooleanBinder();
	public static DocumentBooleanBinder getInstance(){
		return binder;
	}
	@Override
	protected IJSONBinder<Boolean> getJsonBinder() {
		return BooleanBinder.getInstance();
	}
	
}
