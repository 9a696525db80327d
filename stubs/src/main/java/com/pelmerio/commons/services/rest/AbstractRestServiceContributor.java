// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.services.rest;

/**
 * Base class of the contributors.
 */
public abstract class AbstractRestServiceContributor implements RestServiceContributor {
}
