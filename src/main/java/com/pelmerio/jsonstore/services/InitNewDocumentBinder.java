/*
 * Builds a service that initialises a new document in a store, passing false as its flag.
 * InitNewDocumentFlaggedBinder is identical except that it passes true.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.document.InitNewDocumentService;

class InitNewDocumentBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	InitNewDocumentBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... matchParts) {
		super(matchParts);
		this.contributor = contributor;
	}
	
	@Override
	public HttpService createService(HttpServiceContext hctx, String[] pathParts) {
		// This getStore overload takes the database name (segment 1) and store name (segment 3)
		// directly, instead of an already resolved Database.
		Store store = contributor.getStore(hctx, pathParts[1], pathParts[3]);
		return new InitNewDocumentService(store, false);
	}
}
