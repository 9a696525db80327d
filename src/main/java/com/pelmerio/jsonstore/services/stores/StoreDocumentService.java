/*
 * Handles DELETE by removing documents from the store in one call and returns {"count": n} with
 * the value deleteAllDocuments reports. Every other method is rejected, and a JsonException
 * becomes HTTP 500.
 */
package com.pelmerio.jsonstore.services.stores;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.QueryParams;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * This service is responsible to manage deletion of all documents.
 */
public class StoreDocumentService extends AbstractJsonDBService {
	private Store store;
	public StoreDocumentService(Store store) {
		this.store = store;
	}
	
	public Store getStore() {
		return store;
	}
	
	@Override
	public void service(HttpServiceContext context) {
		if(context.isDelete()) {
			processDELETE(context);
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
	
	public void processDELETE(HttpServiceContext context) {
		try {
			// The options parameter is converted to an int flag value by
			// QueryParams.DELETE_OPTIONS and passed to the store unchanged.
			int deleteOptions = QueryParams.DELETE_OPTIONS.asInt(context.getQueryParameterString("options"));
			// The before value is passed to deleteAllDocuments exactly as read; how it limits the
			// deletion is decided by the store.
			long before = context.getQueryParameterLong("before");
			int del = getStore().deleteAllDocuments(deleteOptions,before);
			
			JsonObject o = new JsonObject();
			o.put("count", del);
			context.emitJson(o);

		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
