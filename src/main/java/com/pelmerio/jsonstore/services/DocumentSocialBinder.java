/*
 * Builds a StoreDocumentSocialService over the store whose database and store names are parts[1]
 * and parts[3], passing parts[5] through unchanged.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.stores.StoreDocumentSocialService;

class DocumentSocialBinder extends RestServiceBinder {
    final JsonStoreServiceFactory.DefaultServiceContributor contributor;

    DocumentSocialBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... patterns) {
        super(patterns);
        this.contributor = contributor;
    }

    /**
     * Each call looks the store up again and returns a new service; parts must have six entries,
     * or the array access throws.
     */
    public HttpService createService(HttpServiceContext context, String[] parts) {
        Store store = this.contributor.getStore(context, parts[1], parts[3]);
        return new StoreDocumentSocialService(store, parts[5]);
    }
}
