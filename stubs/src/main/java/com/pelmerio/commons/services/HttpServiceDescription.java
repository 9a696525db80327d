// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.services;

/**
 * Describes a group of services (API documentation).
 */
public interface HttpServiceDescription {
	String getId();
	String getTitle();
	String getDescription();
}
