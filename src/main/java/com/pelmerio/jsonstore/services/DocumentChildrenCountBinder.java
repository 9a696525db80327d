/*
 * Answers with a DocumentChildrenCountService for the store named by parts[1] and parts[3] and for
 * the value in parts[5]. The store is looked up by name through the contributor on each request.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.document.DocumentChildrenCountService;

class DocumentChildrenCountBinder extends RestServiceBinder {
    final JsonStoreServiceFactory.DefaultServiceContributor contributor;

    DocumentChildrenCountBinder(JsonStoreServiceFactory.DefaultServiceContributor contributor, String... patterns) {
        super(patterns);
        this.contributor = contributor;
    }

    /**
     * Needs at least six parts; only indexes 1, 3 and 5 are read, and a new service is built per
     * call.
     */
    public HttpService createService(HttpServiceContext context, String[] parts) {
        Store store = this.contributor.getStore(context, parts[1], parts[3]);
        return new DocumentChildrenCountService(store, parts[5]);
    }
}
