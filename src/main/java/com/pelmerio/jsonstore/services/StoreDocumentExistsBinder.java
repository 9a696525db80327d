/*
 * Builds a document-exists service for the store named by path segments 1 and 3, and hands segment
 * 5 to the service unchanged.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.stores.StoreDocumentExistsService;

class StoreDocumentExistsBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	StoreDocumentExistsBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... matchParts) {
		super(matchParts);
		this.contributor = contributor;
	}
	
	@Override
	public HttpService createService(HttpServiceContext hctx, String[] pathParts) {
		// The database and store names are passed together to getStore, so no separate Database
		// lookup is made and the service receives only the store.
		Store store = contributor.getStore(hctx, pathParts[1], pathParts[3]);
		return new StoreDocumentExistsService(store, pathParts[5]);
	}
}
