/*
 * Answers GET with a JSON array of document ids from a store, and rejects other methods. The list
 * is chosen by the type given at construction: every document, the children of one document, or
 * its sync slaves. The two per-document lists require a unid, while the full list ignores it.
 * Unknown types are rejected.
 */
package com.pelmerio.jsonstore.services.document;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.IdList;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Service that lists the document in a given store.
 */
public class DocumentListService extends AbstractJsonDBService {
    /**
     * List all the documents
     */
	public static final int ALL = 0;
    /**
     * List the children of a given documents
     */
	public static final int CHILDREN = 1;
    /**
     * List the sync slaves of a given documents
     */
	public static final int SYNCSLAVES = 2;
	
	/**
	 * One of ALL, CHILDREN or SYNCSLAVES; any other value fails when GET is processed, not at
	 * construction.
	 */
	private int type;
	
	private Store store;
	private String unid;
	
	
	public DocumentListService(Store store, int type, String unid) {
		this.store = store;
		this.unid = unid;
		this.type = type;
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
    		IdList list = null;
    		switch(type) {
    		case ALL:
    			list = getStore().getDocuments();
    			break;
    		case CHILDREN:
    			checkUnid();
    			list = getStore().getChildren(unid);
    			break;
    		case SYNCSLAVES:
    			checkUnid();
    			list = getStore().getSyncSlaves(unid);
    			break;
    		default:
    			throw HttpServiceError.errorNotFound(null, "Unknwon list type {0}", type);
    		}
    		
    		// Serialize the result
    		JsonArray a = new JsonArray(list.size());
    		for(int i=0; i<list.size(); i++) {
    			a.add(list.get(i));
    		}
    		context.emitJson(a);
    		
    	} catch(JsonException ex) {
    		throw HttpServiceError.error500(ex);
    	}
    }
    
    /**
     * Used only by the CHILDREN and SYNCSLAVES cases, so ALL works with a null unid.
     */
    private void checkUnid() throws JsonException {
		if(unid==null) {
			throw HttpServiceError.errorNotFound(null, "Document GET method is missing a unid");
		}
    }

}
