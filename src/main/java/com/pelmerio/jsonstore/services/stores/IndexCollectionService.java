/*
 * Answers GET with a JSON array of the store's indexes and rejects every other method. Without
 * details each item is a bare index name; with details=true each item is an object with the index
 * id and label. The store is fixed at construction, and JSON or I/O errors become HTTP 500.
 */
package com.pelmerio.jsonstore.services.stores;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Index;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

import java.io.IOException;

/**
 * This service is responsible to provide information about the collection of indexes.
 */
public class IndexCollectionService extends AbstractJsonDBService {
	private Store store;
	public IndexCollectionService(Store store) {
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

	/**
	 * Gets the list of indexes.
	 * 
	 * @param context
	 */
	public void processGET(HttpServiceContext context) {
		try {
			JsonWriter jw = context.getJsonWriter();
			
			// This flag picks the shape of the output: for indexes "a" and "b", false writes
			// ["a","b"], and true writes two objects holding id and label.
			boolean details = context.getQueryParameterBoolean("details");
			
			jw.startArray();
				String[] dbList = getStore().getIndexList();
				for(String storeName: dbList) {
					// Each name is looked up again to reach its id and label, and the lookup runs
					// even when details is false and only the name is written.
					Index index = getStore().getIndex(storeName);
					if(details) {
						jw.startArrayItem();
						jw.startObject();
							// In detailed mode the id comes from the Index object rather than from
							// the list name.
							jw.outStringProperty("id", index.getId());
							jw.outStringProperty("label", index.getLabel());
						jw.endObject();
						jw.endArrayItem();
					} else {
						jw.outArrayString(storeName);
					}
				}
			jw.endArray();
			
			// Flushing sends the array that has been built to the response, and the array is
			// complete by this point.
			jw.flush();
			
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		} catch(IOException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
