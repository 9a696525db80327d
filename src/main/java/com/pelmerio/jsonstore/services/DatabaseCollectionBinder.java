/*
 * Builds a database-collection service from the request's session and the contributor's access
 * control. Unlike the other binders, it reads no path segments, so pathParts is ignored.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.services.database.DatabaseCollectionService;

class DatabaseCollectionBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	DatabaseCollectionBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... matchParts) {
		super(matchParts);
		this.contributor = contributor;
	}
	
	@Override
	public HttpService createService(HttpServiceContext hctx, String[] pathParts) {
		// Each call builds a new service that holds the session for that request's context.
		return new DatabaseCollectionService(contributor.getSession(hctx), contributor.getAccessControl());
	}
}
