/*
 * Builds a DatabaseDocumentUnlockService for the database in paths[1], using an int parsed from
 * paths[3].
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.database.DatabaseDocumentUnlockService;

class DatabaseDocumentUnlockServiceBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	DatabaseDocumentUnlockServiceBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String ... paths) {
		super(paths);
		this.contributor = contributor;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		Database db = contributor.getDatabase(ctx, paths[1]);
		// paths[3] must be a decimal int such as "42". Text like "abc", or a value outside the int
		// range, throws NumberFormatException after the database lookup has already run.
		return new DatabaseDocumentUnlockService(db, Integer.parseInt(paths[3]));
	}
}
