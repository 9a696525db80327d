/*
 * Deploys the database named at construction from a JSON request body on POST, and answers with a
 * null JSON value. service accepts POST only. processPOST reads the deploymode query parameter and
 * turns it into an int through QueryParams.DEPLOYMODE_OPTIONS. It casts the request content to a
 * JsonObject and hands the name, body and mode to the session's deployDatabase.
 */
package com.pelmerio.jsonstore.services.database;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.QueryParams;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Deploy a database.
 */
public class DatabaseDeployService extends AbstractJsonDBService {
	
	private Session session;
	private String database;
	
	
	public DatabaseDeployService(Session session, String database) {
		this.session = session;
		this.database = database;
	}
	
	
	//
	// Accessors
	//
	
	public Session getSession() {
		return session;
	}
	
	public String getDatabase() {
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
			int mode = QueryParams.DEPLOYMODE_OPTIONS.asInt(context.getQueryParameterString("deploymode"));
			// A body that is not a JSON object fails this cast. That failure, like any other
			// exception in the block, becomes a 500 error.
			JsonObject body = (JsonObject)context.getContentAsJson();
			getSession().deployDatabase(getDatabase(), body, mode);
			
			// Reply with a null JSON value
			context.emitNullJson();
		} catch( Exception ex ) {
			throw HttpServiceError.error500(ex);
		}
	}
	
	
}
