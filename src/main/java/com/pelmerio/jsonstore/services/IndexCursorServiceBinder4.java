/*
 * Builds a cursor service with METHOD_DELETE for the index named in parts[5] of the store and
 * database named by parts[3] and parts[1]. The contributor creates the service, given the
 * factory's cursor content filter. Only the method constant distinguishes it from the other
 * IndexCursorServiceBinder classes.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Index;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.cursor.CursorService;

class IndexCursorServiceBinder4 extends RestServiceBinder {
    final JsonStoreServiceFactory.DefaultServiceContributor contributor;
    /**
     * Supplies the cursor content filter, read each time a service is created, not captured in the
     * constructor.
     */
    private final JsonStoreServiceFactory factory;

    IndexCursorServiceBinder4(JsonStoreServiceFactory.DefaultServiceContributor contributor, String[] patterns, JsonStoreServiceFactory factory) {
        super(patterns);
        this.contributor = contributor;
        this.factory = factory;
    }

    public HttpService createService(HttpServiceContext context, String[] parts) {
        // The lookups run database, then store, then index, because each one takes the object
        // found just before it, and all three go to the cursor service.
        Database database = this.contributor.getDatabase(context, parts[1]);
        Store store = this.contributor.getStore(context, database, parts[3]);
        Index index = this.contributor.getIndex(store, parts[5]);
        // parts needs six entries.
        return this.contributor.newCursorService(database, store, index, CursorService.METHOD_DELETE, this.factory.getCursorContentFilter());
    }
}
