/*
 * Answers GET with the document count of one database as an object such as {"count": 42}. service
 * rejects any other method with an unsupported-method error. A JsonException raised while counting
 * becomes a 500 error.
 */
package com.pelmerio.jsonstore.services.database;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Returns the number of documents in this database
 */
public class DatabaseDocumentCountService extends AbstractJsonDBService {
	
	/**
	 * The database whose documents are counted; it is set once by the constructor and never
	 * replaced.
	 */
	private Database database;
	
	
	public DatabaseDocumentCountService(Database database) {
		this.database = database;
	}
	
	
	//
	// Accessors
	//
	
	public Database getDatabase() {
		return database;
	}
	

	// ============================================================
	// HTTP Service 
	// ============================================================
	
	@Override
	public void service(HttpServiceContext context) {
		if( context.isGet() ) {
			processGET(context);
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
	
	
	//
	// GET
	//

	public void processGET(HttpServiceContext context) {
		try {
			int count = getDatabase().documentCount();
			
			JsonObject object = new JsonObject();
			object.put("count", count);
			context.emitJson(object);
		} catch( JsonException ex ) {
			throw HttpServiceError.error500(ex);
		}
	}
}
