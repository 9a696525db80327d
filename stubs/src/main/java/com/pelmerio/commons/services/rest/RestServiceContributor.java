// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.services.rest;

import java.util.List;

/**
 * Adds the binders of a set of routes to a factory.
 */
public interface RestServiceContributor {
	void createServicesBinders(RestServiceFactory factory, List<RestServiceBinder> binders);
}
