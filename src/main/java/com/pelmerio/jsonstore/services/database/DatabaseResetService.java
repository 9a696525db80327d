/*
 * Resets one instance of a named database on GET and answers with a null JSON value. The database
 * name comes from the constructor and the instance from the instance query parameter. Both are
 * passed to the session's resetDatabaseInstance. A JsonException becomes a 500 error, and other
 * methods are rejected.
 */
package com.pelmerio.jsonstore.services.database;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Reset a database instance.
 */
public class DatabaseResetService extends AbstractJsonDBService {
	
	private Session session;
	/**
	 * Database name kept as a plain string; resolving it is left to the session.
	 */
	private String database;
	
	
	public DatabaseResetService(Session session, String database) {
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
			String instance = context.getQueryParameterString("instance");
			getSession().resetDatabaseInstance(getDatabase(), instance);
			
			// Reply with a null JSON value
			context.emitNullJson();
		} catch( JsonException ex ) {
			throw HttpServiceError.error500(ex);
		}
	}
}
