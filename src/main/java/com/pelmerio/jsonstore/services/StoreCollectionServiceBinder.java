/*
 * Creates a StoreCollectionService over the database that the contributor resolves from the
 * request context and paths[1].
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.stores.StoreCollectionService;

class StoreCollectionServiceBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	StoreCollectionServiceBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String ... paths) {
		super(paths);
		this.contributor = contributor;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		// Each createService call repeats this lookup. The binder holds only the contributor,
		// never a Database.
		Database db = contributor.getDatabase(ctx, paths[1]);
		return new StoreCollectionService(db);
	}
}
