/*
 * Creates a StoreDocumentTagsService over the store that the contributor locates from the request
 * context together with paths[1] and paths[3].
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.stores.StoreDocumentTagsService;

class StoreDocumentTagsServiceBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	StoreDocumentTagsServiceBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String ... paths) {
		super(paths);
		this.contributor = contributor;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		// The segment at paths[2] plays no part in choosing the store; only indices 1 and 3 are
		// read.
		Store store = contributor.getStore(ctx, paths[1], paths[3]);
		return new StoreDocumentTagsService(store);
	}
}
