package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.cursor.CursorService;

class CursorServiceBinder3 extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	private final JsonStoreServiceFactory factory;
	
	CursorServiceBinder3(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] paths, JsonStoreServiceFactory factory) {
		super(paths);
		this.contributor = contributor;
		// The factory is stored so that createService obtains the content filter from it on each
		// call.
		this.factory = factory;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		Database db = contributor.getDatabase(ctx, paths[1]);
		// Only METHOD_IDS differs from the sibling cursor binders. Both preceding arguments
		// are null, and the database is resolved from paths[1].
		return contributor.newCursorService(db,null,null,CursorService.METHOD_IDS,factory.getCursorContentFilter());
	}
}
