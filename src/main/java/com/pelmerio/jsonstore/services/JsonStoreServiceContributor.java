/*
 * Resolves the session, database, store and index objects that REST handlers work on, and turns
 * JsonException failures into HTTP errors. Lookups chain downward: the store lookup by name calls
 * getDatabase, which calls getSession. The session, database and store steps each consult the
 * factory's optional AccessControl. Local databases and stores are also refused when their
 * definition sets preventRestAccess. Subclasses only supply createServicesBinders to register
 * their REST bindings.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.rest.AbstractRestServiceContributor;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.commons.services.rest.RestServiceFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Index;
import com.pelmerio.jsonstore.JsonDBAccessException;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.local.LocalDatabase;
import com.pelmerio.jsonstore.local.LocalStore;

import java.util.List;

public abstract class JsonStoreServiceContributor extends AbstractRestServiceContributor {
	private JsonStoreServiceFactory factory;
	
	public JsonStoreServiceContributor(JsonStoreServiceFactory factory) {
		this.factory = factory;
	}
	
	public JsonStoreServiceFactory getFactory() {
		return factory;
	}

	public JsonStoreServiceFactory.AccessControl getAccessControl() {
		return factory.getAccessControl();
	}

	/**
	 * Subclasses append their REST binders to the given list; the resolution helpers below are
	 * shared by them.
	 */
	public abstract void createServicesBinders(RestServiceFactory serviceFactory, List<RestServiceBinder> binders);

	// =========================================================================
	// Session related code
	// =========================================================================

	protected Session getSession(HttpServiceContext context) {
    	try {
    		Session session = factory.getSession(context);
	    	// A null session means the factory could not build one for this request, so this is
	    	// reported as a server error rather than unauthorized.
	    	if(session==null) {
	    		throw HttpServiceError.error500("Internal error: empty 'session' object. Please add a JsonFilter to the service factory.");
	    	}
			JsonStoreServiceFactory.AccessControl ac = getAccessControl();
			if(ac!=null) {
				if(!ac.authorizeSession(session)) {
					throw errorUnauthorized("");
				}
			}
			return session;
        } catch(JsonException ex) {
        	// Access failures from the store layer become 401 with their message; every other
        	// JsonException becomes 500.
        	if(ex instanceof JsonDBAccessException) {
        		throw HttpServiceError.errorUnauthorized(ex.getLocalizedMessage());  
        	}
            throw HttpServiceError.error500(ex);
        }
    }

	// =========================================================================
	// Database related code
	// =========================================================================

	protected Database getDatabase(HttpServiceContext context, String databaseName) {
        try {
    		// An empty instance name selects the single-argument getDatabase overload; otherwise
    		// the database is opened in the named instance.
    		String instanceName = factory.getInstance(context, databaseName);
    		Database database = StringUtil.isEmpty(instanceName)
    				? getSession(context).getDatabase(databaseName)
    				: getSession(context).getDatabase(databaseName, instanceName);
    		checkDatabaseAccess(context, database);
            return database;
        } catch(JsonException ex) {
        	if(ex instanceof JsonDBAccessException) {
        		throw HttpServiceError.errorUnauthorized(ex.getLocalizedMessage());  
        	}
        	// Only non-access failures reach here; the existence check picks 404 over 500 when the
        	// database is missing.
        	if(!databaseExists(context, databaseName)) {
        		throw HttpServiceError.errorNotFound(ex, "The database {0} does not exist", databaseName);
        	}
            throw HttpServiceError.error500(ex);
        }
    }

	private boolean databaseExists(HttpServiceContext context, String databaseName) {
		try {
			return getSession(context).databaseExists(databaseName);
		} catch(JsonException ex) {
			// If existence cannot be determined, the database is assumed to exist, so the caller
			// falls back to a 500 instead of a misleading 404.
			return true;
		}
	}

	protected void checkDatabaseAccess(HttpServiceContext context, Database database) {
		// AccessControl is checked first, then the local definition flag; either refusal yields
		// the same 401 naming the database.
		JsonStoreServiceFactory.AccessControl ac = getAccessControl();
		if(ac!=null) {
			if(!ac.authorizeDatabase(database)) {
				throw errorUnauthorized(database);
			}
		}
		if(database instanceof LocalDatabase) {
			LocalDatabase ldb = (LocalDatabase)database;
			if(ldb.getDatabaseDef().isPreventRestAccess()) {
				throw errorUnauthorized(database);
			}
		}
	}
	
	// =========================================================================
	// Store related code
	// =========================================================================
	
	protected Store getStore(HttpServiceContext context, String databaseName, String storeName) {
		// Resolving the database first means its session and database checks run before any store
		// check.
		Database database = getDatabase(context,databaseName);
		return getStore(context,database,storeName);
	}

	protected Store getStore(HttpServiceContext context, Database database, String storeName) {
        try {
            // Unlike getDatabase, every store lookup failure maps to 500, with no not-found or
            // unauthorized distinction.
            Store store = database.getStore(storeName);
            checkStoreAccess(context, store);
            return store;
        } catch(JsonException ex) {
            throw HttpServiceError.error500(ex);
        }
    }

	protected void checkStoreAccess(HttpServiceContext context, Store store) {
		JsonStoreServiceFactory.AccessControl ac = getAccessControl();
		if(ac!=null) {
			if(!ac.authorizeStore(store)) {
				throw errorUnauthorized(store);
			}
		}
		// Mirrors checkDatabaseAccess: an access-control refusal and a preventRestAccess flag on a
		// local store definition both produce a 401.
		if(store instanceof LocalStore) {
			LocalStore lstore = (LocalStore)store;
			if(lstore.getStoreDef().isPreventRestAccess()) {
				throw errorUnauthorized(store);
			}
		}
	}

	// =========================================================================
	// Other Schema related code
	// =========================================================================
	
	protected HttpServiceError errorUnauthorized(Object res) {
		// The resource object fills the {0} placeholder of the message; the error is returned so
		// callers can throw it.
		return HttpServiceError.errorUnauthorized("Resource {0} is not available in this context", res);
	}
	
	protected Index getIndex(Store store, String indexName) {
		try {
			// Index lookup applies no access check of its own, so callers are expected to pass a
			// store already resolved through getStore.
			Index index = store.getIndex(indexName);
			return index;
		} catch (JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
	
}
