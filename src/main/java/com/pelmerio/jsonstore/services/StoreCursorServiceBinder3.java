/*
 * Maps a matched store path to a cursor service in IDS mode. The contributor turns pathParts[1]
 * into a Database and pathParts[3] into a Store of that database. It then builds the service with
 * the factory's cursor content filter.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.cursor.CursorService;

class StoreCursorServiceBinder3 extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	/**
	 * The factory is asked for the filter on each createService call rather than once at
	 * construction, so whatever getCursorContentFilter returns then is used.
	 */
	private final JsonStoreServiceFactory factory;
	
	StoreCursorServiceBinder3(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] matchParts, JsonStoreServiceFactory factory) {
		super(matchParts);
		this.contributor = contributor;
		this.factory = factory;
	}
	
	@Override
	public HttpService createService(HttpServiceContext hctx, String[] pathParts) {
		Database db = contributor.getDatabase(hctx, pathParts[1]);
		Store store = contributor.getStore(hctx, db, pathParts[3]);
		// The cursor binders differ only in this int argument. The third argument is always
		// null.
		return contributor.newCursorService(db, store, null, CursorService.METHOD_IDS, factory.getCursorContentFilter());
	}
}
