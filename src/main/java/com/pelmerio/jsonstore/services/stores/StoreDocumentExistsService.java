/*
 * Answers GET with whether a document exists, as {"exists": true|false}. The document is named
 * either by a unid or by a numeric id written as "id:<n>". Other methods are rejected, a missing
 * reference gives a 404, and a JsonException becomes HTTP 500.
 */
package com.pelmerio.jsonstore.services.stores;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * This service is responsible to know if a specific document exists in the collection.
 */
public class StoreDocumentExistsService extends AbstractJsonDBService {

	private Store store;
	private String unid;
	/**
	 * A value of 0 means no numeric id was given; processGET relies on this.
	 */
	private int id;
	public StoreDocumentExistsService(Store store, String unid) {
		this.store = store;
		if(unid!=null) {
			// "id:42" sets id to 42 and leaves unid null. A non-numeric suffix makes parseInt
			// throw NumberFormatException while the service is being built, and "id:0" leaves both
			// fields empty.
			if(unid.startsWith("id:")) {
				this.id = Integer.parseInt(unid.substring(3));
			} else {
				this.unid = unid;
			}
		}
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
			// This is reached with both fields empty when the constructor got null or "id:0".
			if(unid==null && id==0) {
				throw HttpServiceError.errorNotFound(null, "DocumentExists GET method is missing a unid or an id");
			}
			
			// A unid is looked up within this store, but a numeric id is checked across the whole
			// database through getDatabase.
			boolean exists = (id==0) 
				? getStore().documentExists(unid)
				: getStore().getDatabase().documentExistsById(id);
			
			JsonObject object = new JsonObject();
			object.put("exists", exists);
			context.emitJson(object);
			
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
