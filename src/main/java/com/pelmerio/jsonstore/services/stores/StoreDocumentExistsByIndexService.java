/*
 * Answers GET with whether the store holds a document under a key in a named index, as {"exists":
 * true|false}. The key string from construction is turned into an index key with
 * CursorService.keyFromString. A null or empty key gives a 404, other methods are rejected, and a
 * JsonException becomes HTTP 500.
 */
package com.pelmerio.jsonstore.services.stores;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;
import com.pelmerio.jsonstore.services.cursor.CursorService;

/**
 * This service is responsible to know if a specific document exists in the collection.
 */
public class StoreDocumentExistsByIndexService extends AbstractJsonDBService {

	private Store store;
	private String indexName;
	private String key;
	public StoreDocumentExistsByIndexService(Store store, String indexName, String key) {
		this.store = store;
		this.indexName = indexName;
		this.key = key;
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
			// Only the key is validated; indexName goes to the store unchecked.
			if(StringUtil.isEmpty(key)) {
				throw HttpServiceError.errorNotFound(null, "DocumentExistsByIndex GET method is missing a key");
			}
			
			// The raw key string is converted by CursorService.keyFromString before the lookup, so
			// this endpoint reads keys in the same form the cursor service parses.
			boolean exists = getStore().documentExistsByIndex(indexName, CursorService.keyFromString(key));
			
			JsonObject object = new JsonObject();
			object.put("exists", exists);
			context.emitJson(object);
			
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
