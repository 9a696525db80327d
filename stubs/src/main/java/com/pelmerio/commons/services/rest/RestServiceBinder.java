// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.services.rest;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;

/**
 * Binds a route to a service. The route is a pattern of path parts: it matches a path of the
 * same number of parts, each equal to its pattern part, a null pattern part matching any part.
 */
public abstract class RestServiceBinder {

	private RestServiceContributor contributor;
	private String[] patterns;

	public RestServiceBinder(String... patterns) {
		this(null, patterns);
	}
	public RestServiceBinder(RestServiceContributor contributor, String... patterns) {
		this.contributor = contributor;
		this.patterns = patterns!=null ? patterns : new String[0];
	}

	public boolean matches(String[] parts) {
		if(parts.length!=patterns.length) {
			return false;
		}
		for(int i=0; i<parts.length; i++) {
			if(patterns[i]!=null && !patterns[i].equals(parts[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates the service for a matching path.
	 * @param path the path parts
	 */
	public abstract HttpService createService(HttpServiceContext context, String[] path) throws JsonException;
}
