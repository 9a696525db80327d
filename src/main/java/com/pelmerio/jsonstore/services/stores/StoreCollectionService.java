/*
 * Answers GET with a JSON array of the database's stores and rejects every other method. Without
 * details each item is a bare store name; with details=true each item is an object with the store
 * id and label. The database is fixed at construction, and JSON or I/O errors become HTTP 500.
 */
package com.pelmerio.jsonstore.services.stores;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

import java.io.IOException;

/**
 * This service is responsible to provide information about the collection of stores.
 */
public class StoreCollectionService extends AbstractJsonDBService {
	private Database database;
	public StoreCollectionService(Database database) {
		this.database = database;
	}
	public Database getDatabase() {
		return database;
	}
	
	@Override
	public void service(HttpServiceContext context) {
		if(context.isGet()) {
			processGET(context);
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}

	/**
	 * Gets the list of stores.
	 * 
	 * @param context
	 */
	public void processGET(HttpServiceContext context) {
		try {
			JsonWriter jw = context.getJsonWriter();
			
			// This flag picks the output shape: for stores "a" and "b", false writes ["a","b"],
			// and true writes [{"id":…,"label":…},…].
			boolean details = context.getQueryParameterBoolean("details");
			
			jw.startArray();
				// The array order follows the order of the names returned by getStoreList.
				String[] dbList = getDatabase().getStoreList();
				for(String storeName: dbList) {
					// Each store is fetched by name even when only the name is written, so every
					// listed name is looked up.
					Store store = getDatabase().getStore(storeName);
					if(details) {
						jw.startArrayItem();
						jw.startObject();
							jw.outStringProperty("id", store.getId());
							jw.outStringProperty("label", store.getLabel());
						jw.endObject();
						jw.endArrayItem();
					} else {
						jw.outArrayString(storeName);
					}
				}
			jw.endArray();
			
			jw.flush();
			
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		} catch(IOException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
