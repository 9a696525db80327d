/*
 * Builds an AttachmentService from four path values: the database name in parts[1], the store name
 * in parts[3], and two further values in parts[5] and parts[7], which are passed through as given.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.document.AttachmentService;

class DocumentAttachmentBinder extends RestServiceBinder {
    final JsonStoreServiceFactory.DefaultServiceContributor contributor;

    DocumentAttachmentBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... patterns) {
        super(patterns);
        this.contributor = contributor;
    }

    /**
     * parts[7] is the highest index read, so parts needs eight entries.
     */
    public HttpService createService(HttpServiceContext context, String[] parts) {
        // The database is resolved first because this getStore overload takes the Database, and
        // the same instance then goes to the service, so the store and the service work on one
        // database.
        Database database = this.contributor.getDatabase(context, parts[1]);
        Store store = this.contributor.getStore(context, database, parts[3]);
        return new AttachmentService(database, store, parts[5], parts[7]);
    }
}
