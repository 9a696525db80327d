/*
 * Builds an attachment-list service for a matched request path. It resolves the database from path
 * segment 1, then the store inside it from segment 3, and passes segment 5 to the service
 * unchanged.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.document.AttachmentListService;

class AttachmentListBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	AttachmentListBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... matchParts) {
		super(matchParts);
		this.contributor = contributor;
	}
	
	@Override
	public HttpService createService(HttpServiceContext hctx, String[] pathParts) {
		// The database has to be resolved first, because the store lookup on the next line takes
		// the resolved database as an argument.
		Database db = contributor.getDatabase(hctx, pathParts[1]);
		Store store = contributor.getStore(hctx, db, pathParts[3]);
		return new AttachmentListService(db, store, pathParts[5]);
	}
}
