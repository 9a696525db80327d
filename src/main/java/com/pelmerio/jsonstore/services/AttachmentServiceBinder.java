/*
 * Builds an AttachmentService for each request from the database resolved from paths[1], that
 * database's "_design" store, paths[2] and the fixed string "content". A JsonException raised
 * while building it is rethrown unchecked.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.document.AttachmentService;

class AttachmentServiceBinder extends RestServiceBinder {
	/**
	 * Used on each createService call to resolve the database from the request context.
	 */
	final JsonStoreServiceFactory.DefaultServiceContributor contributor;
	
	AttachmentServiceBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String ... paths) {
		super(paths);
		this.contributor = contributor;
	}
	@Override
	public HttpService createService(HttpServiceContext ctx, String[] paths) {
		try {
			Database db = contributor.getDatabase(ctx, paths[1]);
			Store st = db.getStore("_design");
			return new AttachmentService(db, st, paths[2], "content");
		} catch(JsonException ex) {
			// The JsonException is kept as the cause, so its message and stack trace stay visible
			// in the unchecked error.
			throw new RuntimeException(ex);
		}
	}
}
