/*
 * Builds a DatabaseUndeployService from the session that the contributor derives from the request
 * context and from the string in paths[1].
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.services.database.DatabaseUndeployService;

class DatabaseUndeployServiceBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	DatabaseUndeployServiceBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String ... paths) {
		super(paths);
		this.contributor = contributor;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		// The segment is not resolved to a Database here; it reaches the service as the raw path
		// string.
		return new DatabaseUndeployService(contributor.getSession(ctx),paths[1]);
	}
}
