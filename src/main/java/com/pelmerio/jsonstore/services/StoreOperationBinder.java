/*
 * Builds a store-operation service from the store at segment 3 of the database at segment 1.
 * Segment 5 is passed to the service as its string argument.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.stores.StoreOperationService;

class StoreOperationBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	StoreOperationBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... matchParts) {
		super(matchParts);
		this.contributor = contributor;
	}
	
	@Override
	public HttpService createService(HttpServiceContext hctx, String[] pathParts) {
		// As in AttachmentListBinder, the database is resolved first, but only the store reaches
		// the service. StoreDocumentExistsBinder uses the two-name getStore overload instead.
		Database db = contributor.getDatabase(hctx, pathParts[1]);
		Store store = contributor.getStore(hctx, db, pathParts[3]);
		return new StoreOperationService(store, pathParts[5]);
	}
}
