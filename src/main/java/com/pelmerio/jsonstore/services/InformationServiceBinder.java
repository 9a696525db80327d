/*
 * Creates an information service for the session that the contributor resolves from the current
 * request; the path is not read.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.services.info.InformationService;

class InformationServiceBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	InformationServiceBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... name) {
		super(name);
		this.contributor = contributor;
	}

	@Override
	public HttpService createService(HttpServiceContext context, String[] path) {
		// The session is looked up again on each call rather than kept in the binder.
		return new InformationService(contributor.getSession(context));
	}
}
