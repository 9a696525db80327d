/*
 * Answers GET requests for one document with a JSON array that describes each of its attachments,
 * and rejects any other method. The document is looked up by unid in the store given at
 * construction. Each attachment becomes an object with name, mimeType, length, mdate and url.
 */
package com.pelmerio.jsonstore.services.document;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Service that lists the attachments of a given document.
 */
public class AttachmentListService extends AbstractJsonDBService {
	
	private Database database;
	private Store store;
	/**
	 * Identifier of the document whose attachments are listed; it is fixed for the life of the
	 * service.
	 */
	private String unid;
	
	
	public AttachmentListService(Database database, Store store, String unid) {
		this.database = database;
		this.store = store;
		this.unid = unid;
	}
	
	public Store getStore() {
		return store;
	}
	public Database getDatabase() {
	    return database;
	}
	
    @Override
    public void service(final HttpServiceContext context) {
		if(context.isGet()) {
    		processGET(context,true);
		} else {
    		throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
    	}
    }

    public void processGET(HttpServiceContext context, boolean content) {
    	try {
    		// The flags are combined as a bit mask, and the null test below handles the store
    		// returning no document.
    		Document doc = getStore().loadDocument(unid,Document.DOCUMENT_NOREADMARK|Document.DOCUMENT_NULL);
    		if(doc==null) {
    			throw HttpServiceError.errorNotFound(null, "Unknown document with id {0}", unid);
    		}
    		// Return the list of attachments as a JSON value
    		Attachment[] att = doc.getAttachments();
    		JsonArray array = new JsonArray();
    		// A null attachment array gives an empty JSON array, [], rather than an error.
    		if(att!=null) {
    			for(int i=0; i<att.length; i++) {
    				Attachment a = att[i];
    				JsonObject o = new JsonObject();
    				o.putString("name", a.getName());
    				o.putString("mimeType", a.getMimeType());
    				o.putLong("length", a.getLength());
    				// mdate is the numeric getTime() value of the last modification date, not a
    				// formatted string.
    				o.putLong("mdate", a.getLastModificationDate().getTime());
    				o.putString("url", a.getAttachmentUrl());
    				array.add(o);
    			}
    		}
			context.emitJson(array);
    	} catch(Exception ex) {
    		throw HttpServiceError.error500(ex);
    	}
    }

}
