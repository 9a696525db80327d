// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.services.rest;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceDescription;
import com.pelmerio.commons.services.HttpServiceError;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the REST routes below a path prefix. The request path (without the web application's
 * context path) must start with the prefix; the rest is split on '/' into parts, and the first
 * binder matching the parts creates the service. A HttpServiceError thrown while serving is
 * answered with its status and a JSON message.
 */
public abstract class RestServiceFactory {

	private String pathPrefix;
	private List<RestServiceBinder> binders;
	private boolean initialized;

	/**
	 * @param pathPrefix the path the services are under, like "/jsonstore"; "" or "/" for the root
	 */
	public RestServiceFactory(String pathPrefix) {
		String p = pathPrefix!=null ? pathPrefix : "";
		while(p.endsWith("/")) {
			p = p.substring(0, p.length()-1);
		}
		this.pathPrefix = p;
	}

	/**
	 * Adds the descriptions of the services; none by default.
	 */
	public void getServicesDescriptions(List<HttpServiceDescription> descs) {
	}

	/**
	 * Called once, before the first request: collects the binders of the default contributor.
	 */
	protected void init() {
		binders = new ArrayList<RestServiceBinder>();
		RestServiceContributor c = getDefaultServiceContributor();
		if(c!=null) {
			c.createServicesBinders(this, binders);
		}
	}

	protected abstract RestServiceContributor getDefaultServiceContributor();

	protected synchronized List<RestServiceBinder> getBinders() {
		if(!initialized) {
			init();
			initialized = true;
		}
		return binders;
	}

	/**
	 * @return the path parts after the prefix, or null when the path is not below the prefix
	 */
	public String[] getPathParts(HttpServiceContext context) {
		String path = context.getPath();
		if(!pathPrefix.isEmpty()) {
			if(!path.startsWith(pathPrefix) || (path.length()>pathPrefix.length() && path.charAt(pathPrefix.length())!='/')) {
				return null;
			}
			path = path.substring(pathPrefix.length());
		}
		if(path.startsWith("/")) {
			path = path.substring(1);
		}
		if(path.endsWith("/")) {
			path = path.substring(0, path.length()-1);
		}
		if(path.isEmpty()) {
			return new String[0];
		}
		String[] parts = path.split("/", -1);
		for(int i=0; i<parts.length; i++) {
			parts[i] = HttpServiceContext.decode(parts[i]);
		}
		return parts;
	}

	/**
	 * @return the service for the request, or null when no route matches
	 */
	public HttpService findService(HttpServiceContext context) throws JsonException {
		String[] parts = getPathParts(context);
		if(parts!=null) {
			for(RestServiceBinder b: getBinders()) {
				if(b.matches(parts)) {
					return b.createService(context, parts);
				}
			}
		}
		return null;
	}

	/**
	 * Serves a request; errors are answered as JSON.
	 */
	public void service(HttpServiceContext context) {
		try {
			HttpService service = findService(context);
			if(service==null) {
				throw HttpServiceError.errorNotFound(null, "No service for {0} {1}", context.getMethod(), context.getPath());
			}
			service.service(context);
		} catch(HttpServiceError ex) {
			context.emitError(ex);
		} catch(Exception ex) {
			context.emitError(HttpServiceError.error500(ex));
		}
	}
}
