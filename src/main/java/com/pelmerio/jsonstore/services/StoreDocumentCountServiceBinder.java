/*
 * Builds a StoreDocumentCountService for the store that the contributor resolves from the request
 * context together with paths[1] and paths[3].
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.stores.StoreDocumentCountService;

class StoreDocumentCountServiceBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	StoreDocumentCountServiceBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String ... paths) {
		super(paths);
		this.contributor = contributor;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		// paths[2] is skipped, but the array still needs at least four elements. A shorter array
		// throws ArrayIndexOutOfBoundsException before any lookup happens.
		Store store = contributor.getStore(ctx, paths[1], paths[3]);
		return new StoreDocumentCountService(store);
	}
}
