/*
 * Answers GET with the number of direct children of one document as a JSON object, for example
 * {"count": 3}, and rejects other methods. The count comes from the store's childrenCount for the
 * unid fixed at construction.
 */
package com.pelmerio.jsonstore.services.document;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Service that retrieves the number of direct children of a given document.
 */
public class DocumentChildrenCountService extends AbstractJsonDBService {
	
	private Store store;
	private String unid;

	
	public DocumentChildrenCountService(Store store,String unid) {
		this.store = store;
		this.unid = unid;
	}

	public Store getStore() {
        return store;
    }
	
    @Override
    public void service(final HttpServiceContext context) {
    	if(context.isGet()) {
    		processGET(context);
    	} else {
    		throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
    	}
    }

    
    public void processGET(HttpServiceContext context) {
    	try {
    		// A null unid is refused before the store is asked, since no document can be addressed
    		// without it.
    		if(unid==null) {
    			throw HttpServiceError.errorNotFound(null, "Document GET method is missing a unid");
    		}
    		int count = getStore().childrenCount(unid);
    		
    		// Serialize the result
    		JsonObject object = new JsonObject();
    		object.put("count", count);
    		context.emitJson(object);
    		
    	} catch(JsonException ex) {
    		throw HttpServiceError.error500(ex);
    	}
    }

}
