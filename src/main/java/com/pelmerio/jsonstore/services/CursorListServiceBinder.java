/*
 * Creates a CursorListService around the contributor's factory each time createService is called.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.services.cursor.CursorListService;

class CursorListServiceBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	CursorListServiceBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String ... paths) {
		super(paths);
		this.contributor = contributor;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		// Neither ctx nor the paths array is read, so the result does not depend on which path
		// matched.
		return new CursorListService(contributor.getFactory());
	}
}
