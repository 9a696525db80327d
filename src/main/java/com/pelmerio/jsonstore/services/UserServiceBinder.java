/*
 * Creates a UserService from the session that the contributor obtains for the request context. No
 * path segment is read, so the result depends only on ctx.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.services.info.UserService;

class UserServiceBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	UserServiceBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String ... paths) {
		super(paths);
		this.contributor = contributor;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		// The session is fetched on each call, so each service gets the session for the context it
		// was created with.
		return new UserService(contributor.getSession(ctx));
	}
}
