/*
 * Builds a service that checks whether a document exists, given a database from path segment 1 and
 * a numeric document id parsed from segment 3.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.database.DatabaseDocumentExistsService;

class DocumentExistsBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	DocumentExistsBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... name) {
		super(name);
		this.contributor = contributor;
	}

	@Override
	public HttpService createService(HttpServiceContext context, String[] path) {
		Database database = contributor.getDatabase(context, path[1]);
		// Integer.parseInt throws NumberFormatException on a non-numeric segment, so "abc" fails
		// here while "42" yields 42.
		return new DatabaseDocumentExistsService(database, Integer.parseInt(path[3]));
	}
}
