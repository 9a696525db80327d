/*
 * Answers GET with the instance names of one database as a JSON array of strings. processGET calls
 * getInstances, which asks the database's session for the instances under the database id. It then
 * wraps the result in a JsonArray and emits it. Other methods are rejected.
 */
package com.pelmerio.jsonstore.services.database;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Returns the list of instances of the Database.
 */
public class DatabaseInstancesService extends AbstractJsonDBService {
	
	private Database database;
	
	
	public DatabaseInstancesService(Database database) {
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
			String[] instances = getInstances();
			JsonArray array = new JsonArray(instances);
			context.emitJson(array);
		} catch( JsonException ex ) {
			throw HttpServiceError.error500(ex);
		}
	}
	
	
    /**
     * Returns the list of applicable instances of this database.
     * 
     * @return the list of instances
     */
	protected	String[]	getInstances() throws JsonException {
		// The session is asked rather than the database, keyed by getId(). A subclass can override
		// getInstances to change the list before processGET writes it.
		return getDatabase().getSession().getDatabaseInstances(getDatabase().getId());
	}
}
