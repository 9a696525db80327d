/*
 * Creates a DatabaseDeployService from the session that the contributor obtains from the request
 * context and from the string at paths[1]. Unlike the binders that work on a Database, it does not
 * resolve a Database first.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.services.database.DatabaseDeployService;

class DatabaseDeployServiceBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	DatabaseDeployServiceBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String ... paths) {
		super(paths);
		this.contributor = contributor;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		return new DatabaseDeployService(contributor.getSession(ctx),paths[1]);
	}
}
