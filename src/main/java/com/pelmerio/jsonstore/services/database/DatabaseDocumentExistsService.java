/*
 * Answers GET with whether one document id exists in a database, as {"exists": true} or {"exists":
 * false}. The database and the id come from the constructor, and service accepts GET only.
 */
package com.pelmerio.jsonstore.services.database;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Check if a document exists.
 */
public class DatabaseDocumentExistsService extends AbstractJsonDBService {
	
	private Database database;
	/**
	 * Document id to check; the value 0 means that no id was supplied.
	 */
	private int id;
	
	
	public DatabaseDocumentExistsService(Database database, int id) {
		this.database = database;
		this.id = id;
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
			// An id of 0 is treated as a missing id and reported as not found before the database
			// is queried.
			if( id == 0 ) {
				throw HttpServiceError.errorNotFound(null, "DocumentExists GET method is missing an id");
			}
			
			boolean exists = getDatabase().documentExistsById(id);
			
			JsonObject object = new JsonObject();
			object.put("exists", exists);
			context.emitJson(object);
		} catch( JsonException ex ) {
			// A JsonException raised by the existence lookup or by emitting the reply becomes a
			// 500 error.
			throw HttpServiceError.error500(ex);
		}
	}
}
