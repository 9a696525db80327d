/*
 * Answers GET with whether one document, named by the unid given at construction, is deleted in
 * the store. The result is {"deleted": true|false}. A missing unid gives a 404, other methods are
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
 * This service is responsible to know if a specific document has been deleted from the collection.
 */
public class StoreDocumentDeletedService extends AbstractJsonDBService {

	private Store store;
	private String unid;
	public StoreDocumentDeletedService(Store store, String unid) {
		this.store = store;
		this.unid = unid;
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
			// Only a null unid is caught here; an empty string goes on to the store lookup.
			if(unid==null) {
				throw HttpServiceError.errorNotFound(null, "DocumentDeleted GET method is missing a unid");
			}
			
			// The answer comes straight from the store for this unid, and the store is only
			// reached once the unid is known to be non-null.
			boolean deleted = getStore().documentDeleted(unid);
			
			JsonObject object = new JsonObject();
			object.put("deleted", deleted);
			context.emitJson(object);
			
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
