// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.services;

import com.pelmerio.commons.util.StringUtil;

/**
 * An HTTP error thrown by a service. It is answered with its status and a JSON body
 * {"code":status,"message":"..."}.
 */
public class HttpServiceError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private int status;

	public HttpServiceError(Throwable cause, int status, String message, Object... params) {
		super(StringUtil.format(message, params), cause);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * An HttpServiceError is passed on as it is, so its own status is kept.
	 */
	public static HttpServiceError error500(Throwable cause) {
		if(cause instanceof HttpServiceError) {
			return (HttpServiceError)cause;
		}
		return new HttpServiceError(cause, 500, "{0}", cause!=null ? cause.getMessage() : "Internal error");
	}
	public static HttpServiceError error500(String message, Object... params) {
		return new HttpServiceError(null, 500, message, params);
	}
	public static HttpServiceError errorBadRequest(String message, Object... params) {
		return new HttpServiceError(null, 400, message, params);
	}
	public static HttpServiceError errorUnauthorized(String message, Object... params) {
		return new HttpServiceError(null, 401, message, params);
	}
	public static HttpServiceError errorNotFound(Throwable cause, String message, Object... params) {
		return new HttpServiceError(cause, 404, message, params);
	}
	public static HttpServiceError errorUnsupportedMethod(String method) {
		return new HttpServiceError(null, 405, "Unsupported HTTP method {0}", method);
	}
}
