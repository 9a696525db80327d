/*
 * Writes a JSON array of the session's databases to the response on GET, one entry per database
 * that the access control admits. service sends GET to processGET and rejects any other method
 * with an unsupported-method error. processGET walks the session's database list, opens each
 * database and filters it. It then writes either the database's name or a detail object, depending
 * on the details query parameter. A database whose access throws JsonDBAccessException is left
 * out, and the loop moves on to the next one.
 */
package com.pelmerio.jsonstore.services.database;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.JsonDBAccessException;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;
import com.pelmerio.jsonstore.services.JsonStoreServiceFactory;

import java.io.IOException;
import java.util.Arrays;

/**
 * Returns a list of database names, or the database details.
 */
public class DatabaseCollectionService extends AbstractJsonDBService {
	
	/**
	 * Supplies both the list of database names and each opened database; it is set once by the
	 * constructor.
	 */
	private Session session;
	/**
	 * Optional filter; when it is null, every database that can be opened is listed.
	 */
	private JsonStoreServiceFactory.AccessControl accessControl;
	
	
	public DatabaseCollectionService(Session session, JsonStoreServiceFactory.AccessControl accessControl) {
		this.session = session;
		this.accessControl = accessControl;
	}
	
	
	//
	// Accessors
	//
	
	public Session getSession() {
		return session;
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
			JsonWriter jw = context.getJsonWriter();
			// With details false, each item is a bare name string, as in ["a","b"]. With details
			// true, each item is an object holding the id, the label and the flags.
			final boolean details = context.getQueryParameterBoolean("details");
			jw.startArray();
			for (String dbName: getSession().getDatabaseList()) {
				try {
					Database db = getSession().getDatabase(dbName);
					if (accessControl != null) {
						if (!accessControl.authorizeDatabase(db)) {
							continue;
						}
					}
					if( details ) {
						// Instances are read before the item is opened, so a database that cannot be
						// read is skipped whole.
						String[] instances = db.isInstanceEnabled() ? getSession().getDatabaseInstances(db.getId()) : null;
						jw.startArrayItem();
						jw.startObject();
						jw.outStringProperty("id", db.getId());
						jw.outStringProperty("label", db.getLabel());
						jw.outIntProperty("documentSecurity", db.getDocumentSecurity());
						jw.outBooleanProperty("instanceEnabled", db.isInstanceEnabled());
						jw.outBooleanProperty("documentLockEnabled", db.isDocumentLockEnabled());
						jw.outBooleanProperty("replicationEnabled", db.isReplicationEnabled());
						// The instances property is written only for an instance-enabled database
						// with a non-empty list; otherwise the key is left out rather than written
						// as an empty array.
						if (db.isInstanceEnabled()) {
							if (StringArray.isNotEmpty(instances)) {
								jw.outArrayProperty("instances", Arrays.asList(instances));
							}
						}
						jw.endObject();
						jw.endArrayItem();
					} else {
						jw.outArrayString(dbName);
					}
				} catch (JsonDBAccessException e) {
					// Skip the databases that cannot be accessed
				}
			}
			jw.endArray();
			jw.flush();
		} catch( JsonException ex ) {
			// Writer failures, and session failures outside the per-database catch, are turned
			// into a 500 error.
			throw HttpServiceError.error500(ex);
		} catch( IOException ex ) {
			throw HttpServiceError.error500(ex);
		}
	}
}
