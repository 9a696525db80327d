/*
 * Builds a content-only document service for one document on an index path. The contributor
 * resolves the database from parts[1] and the store from parts[3]. newDocumentService then gets
 * parts[5] and parts[7] where DocumentService's constructor takes the index name and unid,
 * followed by the factory's document content filter and true.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Store;

class IndexDocumentWithIdAltBinder extends RestServiceBinder {
    final JsonStoreServiceFactory.DefaultServiceContributor contributor;
    private final JsonStoreServiceFactory factory;

    IndexDocumentWithIdAltBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] patterns, JsonStoreServiceFactory factory) {
        super(patterns);
        this.contributor = contributor;
        this.factory = factory;
    }

    public HttpService createService(HttpServiceContext context, String[] parts) {
        Database database = this.contributor.getDatabase(context, parts[1]);
        Store store = this.contributor.getStore(context, database, parts[3]);
        // Differs from IndexDocumentWithIdBinder only in this final true.
        return this.contributor.newDocumentService(database, store, parts[5], parts[7], this.factory.getDocumentContentFilter(), true);
    }
}
