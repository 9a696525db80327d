/*
 * Builds a DatabaseDocumentService for the database named in parts[1], resolved through the
 * contributor given at construction. The patterns are handed unchanged to RestServiceBinder.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.database.DatabaseDocumentService;

class DatabaseDocumentServiceBinder extends RestServiceBinder {
    final JsonStoreServiceFactory.DefaultServiceContributor contributor;

    DatabaseDocumentServiceBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... patterns) {
        super(patterns);
        this.contributor = contributor;
    }

    /**
     * Reads only parts[1], so a shorter array throws ArrayIndexOutOfBoundsException; each call
     * returns a fresh service bound to that database.
     */
    public HttpService createService(HttpServiceContext context, String[] parts) {
        Database database = this.contributor.getDatabase(context, parts[1]);
        return new DatabaseDocumentService(database);
    }
}
