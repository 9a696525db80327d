/*
 * Builds a metadata service for the single database named by path segment 1, resolved through the
 * contributor with the request context.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.database.DatabaseMetadataService;

class DatabaseMetadataBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	DatabaseMetadataBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... matchParts) {
		super(matchParts);
		this.contributor = contributor;
	}
	
	@Override
	public HttpService createService(HttpServiceContext hctx, String[] pathParts) {
		// Only the database is resolved here and there is no store lookup, so no segment after
		// index 1 is read.
		Database db = contributor.getDatabase(hctx, pathParts[1]);
		return new DatabaseMetadataService(db);
	}
}
