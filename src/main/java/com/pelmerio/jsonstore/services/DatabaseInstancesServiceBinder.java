/*
 * Builds a DatabaseInstancesService for one database, which the contributor looks up from the
 * request context and paths[1].
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.database.DatabaseInstancesService;

class DatabaseInstancesServiceBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	DatabaseInstancesServiceBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String ... paths) {
		super(paths);
		this.contributor = contributor;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		// The lookup runs on every createService call. No Database is held in the binder itself.
		Database db = contributor.getDatabase(ctx, paths[1]);
		return new DatabaseInstancesService(db);
	}
}
