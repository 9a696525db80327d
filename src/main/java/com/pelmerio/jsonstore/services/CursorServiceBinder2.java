package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.cursor.CursorService;

class CursorServiceBinder2 extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	private final JsonStoreServiceFactory factory;
	
	CursorServiceBinder2(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] paths, JsonStoreServiceFactory factory) {
		super(paths);
		this.contributor = contributor;
		// The factory reference lets each request pick up the content filter the factory holds at
		// that moment, not a cached copy.
		this.factory = factory;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		Database db = contributor.getDatabase(ctx, paths[1]);
		// This differs from its sibling binders only by METHOD_ALL. The database comes from
		// paths[1], and both preceding arguments are always null.
		return contributor.newCursorService(db,null,null,CursorService.METHOD_ALL,factory.getCursorContentFilter());
	}
}
