/*
 * Turns a request into a cursor service with METHOD_ALLJSON: the contributor resolves the
 * database, then builds the service with the factory's cursor content filter.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.cursor.CursorService;

class CursorServiceBinder8 extends RestServiceBinder {
	/**
	 * Used twice per request: first to resolve the database, then to build the cursor service
	 * around it.
	 */
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	/**
	 * Queried inside createService, so each new service gets the filter the factory returns at
	 * that moment.
	 */
	private final JsonStoreServiceFactory factory;
	
	CursorServiceBinder8(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] paths, JsonStoreServiceFactory factory) {
		super(paths);
		this.contributor = contributor;
		this.factory = factory;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		Database db = contributor.getDatabase(ctx, paths[1]);
		// This is identical to the other cursor binders but for METHOD_ALLJSON. The database name
		// is taken from paths[1] only.
		return contributor.newCursorService(db,null,null,CursorService.METHOD_ALLJSON,factory.getCursorContentFilter());
	}
}
