// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.services;

/**
 * A service answering one HTTP request. Errors are thrown as HttpServiceError.
 */
public abstract class HttpService {

	public abstract void service(HttpServiceContext context);

	/**
	 * @return true when the request asks for a trace (query parameter trace=true)
	 */
	protected boolean isTrace(HttpServiceContext context) {
		return context.getQueryParameterBoolean("trace");
	}
}
