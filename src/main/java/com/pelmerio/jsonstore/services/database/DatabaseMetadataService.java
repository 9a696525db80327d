/*
 * Answers GET with a database's JSON metadata object, optionally extended with session data. When
 * the sessiondata query parameter is true, a sessionData object is added before the whole object
 * is emitted. It holds the database flags, the current user context and the ACL entries. Any
 * exception in the block becomes a 500 error, and other methods are rejected.
 */
package com.pelmerio.jsonstore.services.database;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.local.LocalDatabase;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

import java.util.Collections;
import java.util.Set;

/**
 * Return the metadata attached to a database.
 */
public class DatabaseMetadataService extends AbstractJsonDBService {
	
	private Database database;
	
	
	public DatabaseMetadataService(Database database) {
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
			Database db = getDatabase();
			// The metadata must be a JSON object for this cast to succeed. The sessionData key is
			// put into this same object before it is emitted.
			JsonObject o = (JsonObject)db.getJsonMetadata();
			
			boolean sessionData = context.getQueryParameterBoolean("sessiondata");
			if( sessionData ) {
				JsonObject jSessionData = new JsonObject();
				
				// Add some database flags
				JsonObject jDatabase = new JsonObject();
				jDatabase.put("ftSearch", database.isFtSearchEnabled());
				jDatabase.put("jsonQuery", database.isJsonQuerySupported());
				// securityEnabled is taken from the session, not from the database itself.
				jDatabase.put("securityEnabled", db.getSession().isSecurityEnabled());
				jSessionData.put("database", jDatabase);
			
				// Get the user data
				User user = db.getUserContext();
				jSessionData.put("userContext", user.toJson());
			
				// Get the ACL
				Set<String> aclEntries = (database instanceof LocalDatabase) ? ((LocalDatabase)database).getACLEntries() : Collections.<String>emptySet();
				jSessionData.put("aclEntries", new JsonArray(aclEntries));
				
				o.put("sessionData", jSessionData);
			}
			context.emitJson(o);
		} catch( Exception ex ) {
			throw HttpServiceError.error500(ex);
		}
	}
}
