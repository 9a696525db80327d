/*
 * Answers GET with the tags used by documents in the store, as whatever JSON value getTags
 * returns. The maxtags parameter caps how many tags come back, and sortbyname selects the
 * ordering. Other methods are rejected, and a JsonException becomes HTTP 500.
 */
package com.pelmerio.jsonstore.services.stores;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * This service is responsible to read the tags of documents in the store
 */
public class StoreDocumentTagsService extends AbstractJsonDBService {
	private Store store;
	public StoreDocumentTagsService(Store store) {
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
			int maxTags = context.getQueryParameterInt("maxtags");
			// A value of 0 or less, for example maxtags=0, becomes Integer.MAX_VALUE, so no tag is
			// cut off.
			if(maxTags<=0) {
				maxTags = Integer.MAX_VALUE; // No maximum given: all the tags
			}
			boolean sortByName = context.getQueryParameterBoolean("sortbyname");
			
			// The result is emitted as it is, so its shape is set by Store.getTags.
			Object object = getStore().getTags(maxTags, sortByName);
			context.emitJson(object);
			
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
