/*
 * Builds a document service for the id in path segment 5, inside the store named by segment 3 of
 * the database named by segment 1.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Store;

class DocumentWithIdBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	private final JsonStoreServiceFactory factory;
	
	DocumentWithIdBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] matchParts, JsonStoreServiceFactory factory) {
		super(matchParts);
		this.contributor = contributor;
		this.factory = factory;
	}
	
	@Override
	public HttpService createService(HttpServiceContext hctx, String[] pathParts) {
		Database db = contributor.getDatabase(hctx, pathParts[1]);
		Store store = contributor.getStore(hctx, db, pathParts[3]);
		// The arguments match DocumentWithIdAltBinder except the final flag, which is false here.
		// The third argument is null in all three document binders.
		return contributor.newDocumentService(db, store, null, pathParts[5], factory.getDocumentContentFilter(), false);
	}
}
