/*
 * Resolves the database from the request context and the path, then asks the contributor to build
 * a cursor service with METHOD_MARKALLREAD and the factory's cursor content filter.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.cursor.CursorService;

class CursorServiceBinder5 extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	/**
	 * Kept only to call getCursorContentFilter, which happens on each createService call rather
	 * than once in the constructor.
	 */
	private final JsonStoreServiceFactory factory;
	
	CursorServiceBinder5(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] paths, JsonStoreServiceFactory factory) {
		super(paths);
		this.contributor = contributor;
		this.factory = factory;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		// A paths array with fewer than two elements fails here with
		// ArrayIndexOutOfBoundsException.
		Database db = contributor.getDatabase(ctx, paths[1]);
		// METHOD_MARKALLREAD is the only distinction from the sibling binders. paths[1] names the
		// database, and the nulls are passed as given.
		return contributor.newCursorService(db,null,null,CursorService.METHOD_MARKALLREAD,factory.getCursorContentFilter());
	}
}
