/*
 * Looks up a store by the names in parts[1] and parts[3] and returns the sync-slaves listing for
 * parts[5]. It differs from DocumentChildrenBinder only in the list-kind constant passed to the
 * service.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.document.DocumentListService;

/**
 * Serves a DocumentListService listing the sync slaves of parts[5].
 */
class DocumentSyncSlavesBinder extends RestServiceBinder {
    final JsonStoreServiceFactory.DefaultServiceContributor contributor;

    DocumentSyncSlavesBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... patterns) {
        super(patterns);
        this.contributor = contributor;
    }

    /**
     * Reads parts[5], so parts needs six entries; the store is resolved on every call, not cached.
     */
    public HttpService createService(HttpServiceContext context, String[] parts) {
        Store store = this.contributor.getStore(context, parts[1], parts[3]);
        // SYNCSLAVES picks the list kind; replacing it with CHILDREN would make this binder serve
        // the children list instead.
        return new DocumentListService(store, DocumentListService.SYNCSLAVES, parts[5]);
    }
}
