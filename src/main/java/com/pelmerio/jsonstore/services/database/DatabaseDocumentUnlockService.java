/*
 * Unlocks one document of a database on POST and answers with an empty JSON object. service
 * accepts POST only. processPOST refuses an id of 0 with a not-found error before calling
 * unlockDocument. A JsonException raised by the unlock becomes a 500 error.
 */
package com.pelmerio.jsonstore.services.database;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Unlock a document.
 */
public class DatabaseDocumentUnlockService extends AbstractJsonDBService {
	
	private Database database;
	/**
	 * Document id to unlock, set at construction; 0 stands for no id.
	 */
	private int id;
	
	
	public DatabaseDocumentUnlockService(Database database, int id) {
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
		if( context.isPost() ) {
			processPOST(context);
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
	
	
	//
	// POST
	//

	public void processPOST(HttpServiceContext context) {
		try {
			if( id == 0 ) {
				throw HttpServiceError.errorNotFound(null, "DocumentUnlock POST method is missing an id");
			}

			getDatabase().unlockDocument(id);
			
			// An empty object signals success; nothing about the previous lock is returned.
			JsonObject object = new JsonObject();
			context.emitJson(object);
		} catch( JsonException ex ) {
			throw HttpServiceError.error500(ex);
		}
	}
}
