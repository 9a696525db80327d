/*
 * Creates a DatabaseResetService from the request's session, obtained through the contributor, and
 * from paths[1]. That segment is passed as a plain string, with no Database lookup in this class.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.services.database.DatabaseResetService;

class DatabaseResetServiceBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	DatabaseResetServiceBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String ... paths) {
		super(paths);
		this.contributor = contributor;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		return new DatabaseResetService(contributor.getSession(ctx),paths[1]);
	}
}
