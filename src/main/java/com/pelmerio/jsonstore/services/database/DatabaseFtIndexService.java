/*
 * Triggers an update of a database's full-text search index on GET and answers with a null JSON
 * value. The async query parameter is passed straight to updateFtSearchIndex. A JsonException
 * raised by the update becomes a 500 error, and other methods are rejected.
 */
package com.pelmerio.jsonstore.services.database;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * 
 * Update the full text search index.
 *
 */
public class DatabaseFtIndexService extends AbstractJsonDBService {
	
	private Database database;
	
	
	public DatabaseFtIndexService(Database database) {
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
			boolean async = context.getQueryParameterBoolean("async");
			// The reply is written only after updateFtSearchIndex returns, so how long the request
			// takes depends on what that call does with the async flag.
			getDatabase().updateFtSearchIndex(async);
			
			// Reply with a null JSON value
			context.emitNullJson();
		} catch( JsonException ex ) {
			throw HttpServiceError.error500(ex);
		}
	}
}
