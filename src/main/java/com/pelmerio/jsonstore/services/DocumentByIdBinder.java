/*
 * Binds a REST path to a document service that looks up a document by id: the database name comes
 * from path segment 1 and the id from segment 3, passed on with an "id:" prefix.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;

class DocumentByIdBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	private final JsonStoreServiceFactory factory;
	DocumentByIdBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] name, JsonStoreServiceFactory factory) {
		super(name);
		this.contributor = contributor;
		this.factory = factory;
	}

	@Override
	public HttpService createService(HttpServiceContext context, String[] path) {
		Database database = contributor.getDatabase(context, path[1]);
		// Store and index name are null and content-only is true; for the path
		// {"databases","db1","documents","42","json"} the unid passed is "id:42".
		return contributor.newDocumentService(database, null, null, "id:"+path[3], factory.getDocumentContentFilter(), true);
	}
}
