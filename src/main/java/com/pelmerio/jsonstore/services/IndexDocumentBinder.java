/*
 * Builds a document service for a path that names a database, a store and an index but no
 * document. The database and store are resolved through the contributor. newDocumentService then
 * receives the index name from parts[5], a null unid, the factory's document content filter and
 * false.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Store;

class IndexDocumentBinder extends RestServiceBinder {
    final JsonStoreServiceFactory.DefaultServiceContributor contributor;
    private final JsonStoreServiceFactory factory;

    IndexDocumentBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] patterns, JsonStoreServiceFactory factory) {
        super(patterns);
        this.contributor = contributor;
        this.factory = factory;
    }

    public HttpService createService(HttpServiceContext context, String[] parts) {
        Database database = this.contributor.getDatabase(context, parts[1]);
        Store store = this.contributor.getStore(context, database, parts[3]);
        // These arguments follow the order of DocumentService's constructor: index name, unid,
        // filter, contentOnly.
        return this.contributor.newDocumentService(database, store, parts[5], null, this.factory.getDocumentContentFilter(), false);
    }
}
