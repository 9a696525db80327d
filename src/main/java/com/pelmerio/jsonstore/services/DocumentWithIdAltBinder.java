/*
 * Builds a document service for the id in path segment 5, inside the store at segment 3 of the
 * database at segment 1.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Store;

class DocumentWithIdAltBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	private final JsonStoreServiceFactory factory;
	
	DocumentWithIdAltBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] matchParts, JsonStoreServiceFactory factory) {
		super(matchParts);
		this.contributor = contributor;
		this.factory = factory;
	}
	
	@Override
	public HttpService createService(HttpServiceContext hctx, String[] pathParts) {
		Database db = contributor.getDatabase(hctx, pathParts[1]);
		Store store = contributor.getStore(hctx, db, pathParts[3]);
		// The arguments match DocumentWithIdBinder except the final flag, which is true here; that
		// flag is the only difference between the two bindings. The content filter is fetched from
		// the factory on each call.
		return contributor.newDocumentService(db, store, null, pathParts[5], factory.getDocumentContentFilter(), true);
	}
}
