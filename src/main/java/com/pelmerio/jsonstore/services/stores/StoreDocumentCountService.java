/*
 * Answers GET with the number of documents in one store as {"count": n}. Every other method is
 * rejected, and a JsonException becomes HTTP 500.
 */
package com.pelmerio.jsonstore.services.stores;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * This service is responsible to get the number of documents in a collection. 
 */
public class StoreDocumentCountService extends AbstractJsonDBService {

	private Store store;
	public StoreDocumentCountService(Store store) {
		this.store = store;
	}
	public Store getStore() {
		return store;
	}
	
	@Override
	public void service(HttpServiceContext context) {
		if(context.isGet()) {
			processGET(context);
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
	
	public void processGET(HttpServiceContext context) {
		try {
			// The count is read once per request from the store given at construction.
			int count = getStore().documentCount();
			
			JsonObject object = new JsonObject();
			object.put("count", count);
			// The object has the single key "count", and emitJson writes it to the response.
			context.emitJson(object);
			
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
