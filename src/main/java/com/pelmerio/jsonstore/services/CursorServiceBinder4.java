package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.cursor.CursorService;

class CursorServiceBinder4 extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	private final JsonStoreServiceFactory factory;
	
	CursorServiceBinder4(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] paths, JsonStoreServiceFactory factory) {
		super(paths);
		this.contributor = contributor;
		// The factory is kept to supply the cursor content filter per request, rather than fixing
		// it when the binder is built.
		this.factory = factory;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		Database db = contributor.getDatabase(ctx, paths[1]);
		// This differs from the other cursor binders solely in METHOD_DELETE. Edits to the shared
		// arguments must be repeated in each class.
		return contributor.newCursorService(db,null,null,CursorService.METHOD_DELETE,factory.getCursorContentFilter());
	}
}
