package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.cursor.CursorService;

class CursorServiceBinder6 extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	private final JsonStoreServiceFactory factory;
	
	CursorServiceBinder6(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] paths, JsonStoreServiceFactory factory) {
		super(paths);
		this.contributor = contributor;
		// The factory is kept for its cursor content filter, which is read fresh each time a
		// service is created.
		this.factory = factory;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		Database db = contributor.getDatabase(ctx, paths[1]);
		// This matches the other cursor binders except for METHOD_ONEDOC. paths[1] selects the
		// database, and the two nulls are passed unchanged.
		return contributor.newCursorService(db,null,null,CursorService.METHOD_ONEDOC,factory.getCursorContentFilter());
	}
}
