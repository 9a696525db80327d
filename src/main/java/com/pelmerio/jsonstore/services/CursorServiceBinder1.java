package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.cursor.CursorService;

class CursorServiceBinder1 extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	private final JsonStoreServiceFactory factory;
	
	CursorServiceBinder1(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] paths, JsonStoreServiceFactory factory) {
		super(paths);
		this.contributor = contributor;
		// The factory is stored so getCursorContentFilter is called per request instead of being
		// fixed when the binder is created.
		this.factory = factory;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		Database db = contributor.getDatabase(ctx, paths[1]);
		// This is the same as the other cursor binders except for METHOD_ONE. Keep the null
		// arguments and the filter in step with them.
		return contributor.newCursorService(db,null,null,CursorService.METHOD_ONE,factory.getCursorContentFilter());
	}
}
