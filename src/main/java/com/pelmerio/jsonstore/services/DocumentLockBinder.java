/*
 * Builds the document lock service for a request, resolving the database from path segment 1
 * through the contributor and parsing segment 3 as an integer document id.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.database.DatabaseDocumentLockService;

class DocumentLockBinder extends RestServiceBinder {
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	DocumentLockBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... name) {
		super(name);
		this.contributor = contributor;
	}

	@Override
	public HttpService createService(HttpServiceContext context, String[] path) {
		Database database = contributor.getDatabase(context, path[1]);
		// A segment such as "7" yields id 7; a non-numeric segment makes parseInt throw
		// NumberFormatException before any service is created.
		return new DatabaseDocumentLockService(database, Integer.parseInt(path[3]));
	}
}
