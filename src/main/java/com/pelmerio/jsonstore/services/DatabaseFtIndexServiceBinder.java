/*
 * Creates a DatabaseFtIndexService bound to the database that the contributor resolves from the
 * request context and paths[1].
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.database.DatabaseFtIndexService;

class DatabaseFtIndexServiceBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	DatabaseFtIndexServiceBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String ... paths) {
		super(paths);
		this.contributor = contributor;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		// Only paths[1] is read, so other path segments do not affect the result. A paths array
		// with fewer than two elements throws ArrayIndexOutOfBoundsException.
		Database db = contributor.getDatabase(ctx, paths[1]);
		return new DatabaseFtIndexService(db);
	}
}
