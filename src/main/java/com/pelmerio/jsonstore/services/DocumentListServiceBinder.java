package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.document.DocumentListService;

class DocumentListServiceBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	DocumentListServiceBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String ... paths) {
		super(paths);
		this.contributor = contributor;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		Store store = contributor.getStore(ctx, paths[1], paths[3]);
		// The store comes from paths[1] and paths[3]. ALL and the null are always passed, so
		// no path segment or request value feeds them.
		return new DocumentListService(store, DocumentListService.ALL, null);
	}
}
