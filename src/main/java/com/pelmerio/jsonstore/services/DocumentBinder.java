/*
 * Builds a document service for a store without a document id. The database comes from path
 * segment 1, the store from segment 3, and the content filter from the factory.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Store;

class DocumentBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	private final JsonStoreServiceFactory factory;
	
	DocumentBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] matchParts, JsonStoreServiceFactory factory) {
		super(matchParts);
		this.contributor = contributor;
		this.factory = factory;
	}
	
	@Override
	public HttpService createService(HttpServiceContext hctx, String[] pathParts) {
		Database db = contributor.getDatabase(hctx, pathParts[1]);
		Store store = contributor.getStore(hctx, db, pathParts[3]);
		// The third and fourth arguments are null and the flag is false. DocumentWithIdBinder
		// differs only by passing segment 5 as the fourth argument, and DocumentWithIdAltBinder
		// also passes true.
		return contributor.newDocumentService(db, store, null, null, factory.getDocumentContentFilter(), false);
	}
}
