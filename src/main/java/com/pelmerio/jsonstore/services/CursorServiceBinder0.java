/*
 * Creates a cursor service for the database named by paths[1], passing two nulls,
 * CursorService.METHOD_COUNT and the factory's cursor content filter to the contributor's
 * newCursorService. The sibling cursor binders follow the same steps with other method constants.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.cursor.CursorService;

class CursorServiceBinder0 extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	/**
	 * The filter is read on every createService call, not once at construction.
	 */
	private final JsonStoreServiceFactory factory;
	
	CursorServiceBinder0(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] paths, JsonStoreServiceFactory factory) {
		super(paths);
		this.contributor = contributor;
		this.factory = factory;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		Database db = contributor.getDatabase(ctx, paths[1]);
		return contributor.newCursorService(db,null,null,CursorService.METHOD_COUNT,factory.getCursorContentFilter());
	}
}
