/*
 * Answers whether a document exists for an index entry. The store comes from the contributor's
 * two-name lookup on parts[1] and parts[3], and StoreDocumentExistsByIndexService is built with
 * parts[5] and parts[7], so a matched path needs eight entries. Unlike the neighbouring binders,
 * it takes its patterns as varargs and keeps no factory.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.stores.StoreDocumentExistsByIndexService;

class IndexDocumentExistsBinder extends RestServiceBinder {
    final JsonStoreServiceFactory.DefaultServiceContributor contributor;

    IndexDocumentExistsBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... patterns) {
        super(patterns);
        this.contributor = contributor;
    }

    public HttpService createService(HttpServiceContext context, String[] parts) {
        Store store = this.contributor.getStore(context, parts[1], parts[3]);
        return new StoreDocumentExistsByIndexService(store, parts[5], parts[7]);
    }
}
