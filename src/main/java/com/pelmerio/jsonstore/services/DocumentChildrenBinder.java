/*
 * Resolves a store from the database and store names in parts[1] and parts[3], then returns a list
 * service of the CHILDREN kind for the value in parts[5].
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.document.DocumentListService;

/**
 * Serves a DocumentListService listing the children of parts[5].
 */
class DocumentChildrenBinder extends RestServiceBinder {
    final JsonStoreServiceFactory.DefaultServiceContributor contributor;

    DocumentChildrenBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... patterns) {
        super(patterns);
        this.contributor = contributor;
    }

    /**
     * Uses the getStore overload that takes two names, so no Database object is kept here; parts
     * needs six entries to reach parts[5].
     */
    public HttpService createService(HttpServiceContext context, String[] parts) {
        Store store = this.contributor.getStore(context, parts[1], parts[3]);
        // DocumentListService serves more than one kind of list, and the CHILDREN constant selects
        // this one, as SYNCSLAVES does in DocumentSyncSlavesBinder.
        return new DocumentListService(store, DocumentListService.CHILDREN, parts[5]);
    }
}
