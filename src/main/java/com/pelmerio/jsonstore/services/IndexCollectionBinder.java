/*
 * Returns an IndexCollectionService for the store named by parts[1] (database) and parts[3]
 * (store). Unlike the cursor binders, it resolves no index and reads nothing beyond parts[3].
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.stores.IndexCollectionService;

class IndexCollectionBinder extends RestServiceBinder {
    final JsonStoreServiceFactory.DefaultServiceContributor contributor;

    IndexCollectionBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... patterns) {
        super(patterns);
        this.contributor = contributor;
    }

    /**
     * parts needs four entries; a new service is built for each request.
     */
    public HttpService createService(HttpServiceContext context, String[] parts) {
        Store store = this.contributor.getStore(context, parts[1], parts[3]);
        return new IndexCollectionService(store);
    }
}
