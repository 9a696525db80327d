/*
 * Undeploys the database named at construction on GET through the session, and answers with a null
 * JSON value. Only GET is accepted. A JsonException raised by the undeploy becomes a 500 error.
 */
package com.pelmerio.jsonstore.services.database;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Undeploy a database.
 */
public class DatabaseUndeployService extends AbstractJsonDBService {
	
	private Session session;
	/**
	 * Name passed unchanged to undeployDatabase.
	 */
	private String database;
	
	
	public DatabaseUndeployService(Session session, String database) {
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
			// The reply is written only after undeployDatabase returns without throwing, so a
			// failed undeploy never receives the null reply.
			getSession().undeployDatabase(getDatabase());
			
			// Reply with a null JSON value
			context.emitNullJson();
		} catch( JsonException ex ) {
			throw HttpServiceError.error500(ex);
		}
	}
}
