/*
 * Reads or sets the lock on one document of a database. GET returns the user holding the lock as
 * {"user": ...}. POST locks the document, passing on a positive delay query parameter and
 * otherwise using the single-argument lock, then returns an empty object. Both paths refuse an id
 * of 0 with a not-found error before touching the database. Methods other than GET and POST are
 * rejected.
 */
package com.pelmerio.jsonstore.services.database;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Lock or check the locks on a document.
 */
public class DatabaseDocumentLockService extends AbstractJsonDBService {
	
	private Database database;
	/**
	 * Document id whose lock is read or set; 0 stands for no id.
	 */
	private int id;
	
	
	public DatabaseDocumentLockService(Database database, int id) {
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
		} else if( context.isPost() ) {
			processPOST(context);
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
	
	
	//
	// GET
	//

	public void processGET(HttpServiceContext context) {
		try {
			if( id == 0 ) {
				throw HttpServiceError.errorNotFound(null, "DocumentLock GET method is missing an id");
			}
			
			String lockUser = getDatabase().getDocumentLockUser(id);
			
			JsonObject object = new JsonObject();
			object.put("user", lockUser);
			context.emitJson(object);
		} catch( JsonException ex ) {
			throw HttpServiceError.error500(ex);
		}
	}
	
	
	//
	// POST
	//

	public void processPOST(HttpServiceContext context) {
		try {
			if( id == 0 ) {
				throw HttpServiceError.errorNotFound(null, "DocumentLock POST method is missing an id");
			}
			
			// The delay query parameter is read as a long; without one, the default lock delay applies.
			long delay = context.getQueryParameterLong("delay");
			// Only a delay above zero is forwarded, so 0 or a negative value such as -5 falls
			// through to lockDocument(id).
			if(delay>0) {
				getDatabase().lockDocument(id, delay);
			} else {
				getDatabase().lockDocument(id);
			}
			
			// An empty object {} signals success; the result of the lock is not echoed back.
			JsonObject object = new JsonObject();
			context.emitJson(object);
		} catch( JsonException ex ) {
			throw HttpServiceError.error500(ex);
		}
	}
}
