// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.services;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.serialization.JsonWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request and its response, backed by a servlet request and response.
 * Query parameters are read from the query string only (never from the body); a missing
 * numeric or boolean parameter reads as 0 or false. JSON answers are UTF-8.
 */
public class HttpServiceContext {

	public static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";

	private HttpServletRequest request;
	private HttpServletResponse response;
	private Map<String,String> queryParameters;

	public HttpServiceContext(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest getRequest() {
		return request;
	}
	public HttpServletResponse getResponse() {
		return response;
	}

	//
	// Request
	//

	public String getMethod() {
		return request.getMethod();
	}
	public boolean isGet() {
		return "GET".equals(getMethod());
	}
	public boolean isPost() {
		return "POST".equals(getMethod());
	}
	public boolean isPut() {
		return "PUT".equals(getMethod());
	}
	public boolean isDelete() {
		return "DELETE".equals(getMethod());
	}
	public boolean isHead() {
		return "HEAD".equals(getMethod());
	}

	/**
	 * @return the request path, still URL encoded, without the web application's context path
	 */
	public String getPath() {
		String uri = request.getRequestURI();
		String cp = request.getContextPath();
		if(cp!=null && !cp.isEmpty() && uri.startsWith(cp)) {
			uri = uri.substring(cp.length());
		}
		return uri;
	}

	/**
	 * Decodes a URL encoded path part ('+' stays a '+').
	 */
	public static String decode(String part) {
		return part.indexOf('%')>=0 ? URLDecoder.decode(part.replace("+", "%2B"), StandardCharsets.UTF_8) : part;
	}

	public String getHeader(String name) {
		return request.getHeader(name);
	}
	public String getContentType() {
		return request.getContentType();
	}
	public InputStream getInputStream() throws IOException {
		return request.getInputStream();
	}

	/**
	 * @return the request body as text, "" when there is none
	 */
	public String getContentAsString() throws JsonException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (InputStream is = getInputStream()) {
				is.transferTo(bos);
			}
			String enc = request.getCharacterEncoding();
			return enc!=null ? bos.toString(enc) : bos.toString(StandardCharsets.UTF_8);
		} catch(IOException ex) {
			throw new JsonException(ex, "Error while reading the request content");
		}
	}

	/**
	 * @return the request body parsed as JSON, null when there is none
	 */
	public Object getContentAsJson() throws JsonException {
		String s = getContentAsString();
		return s.isBlank() ? null : JsonJavaFactory.instance.fromJson(s);
	}

	//
	// Query parameters
	//

	/**
	 * @return the query parameters, by name, the first value of each
	 */
	public synchronized Map<String,String> getQueryParameterMap() {
		if(queryParameters==null) {
			Map<String,String> m = new LinkedHashMap<String,String>();
			String qs = request.getQueryString();
			if(qs!=null) {
				for(String p: qs.split("&")) {
					if(!p.isEmpty()) {
						int pos = p.indexOf('=');
						String name = URLDecoder.decode(pos>=0 ? p.substring(0,pos) : p, StandardCharsets.UTF_8);
						String value = pos>=0 ? URLDecoder.decode(p.substring(pos+1), StandardCharsets.UTF_8) : "";
						m.putIfAbsent(name, value);
					}
				}
			}
			queryParameters = Collections.unmodifiableMap(m);
		}
		return queryParameters;
	}

	public String getQueryParameterString(String name) {
		return getQueryParameterMap().get(name);
	}

	public boolean getQueryParameterBoolean(String name) {
		String s = getQueryParameterString(name);
		return s!=null && (s.equalsIgnoreCase("true") || s.equals("1"));
	}

	public int getQueryParameterInt(String name) {
		String s = getQueryParameterString(name);
		if(s==null || s.isBlank()) {
			return 0;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch(NumberFormatException ex) {
			throw HttpServiceError.errorBadRequest("Invalid integer value {0} for parameter {1}", s, name);
		}
	}

	public long getQueryParameterLong(String name) {
		String s = getQueryParameterString(name);
		if(s==null || s.isBlank()) {
			return 0;
		}
		try {
			return Long.parseLong(s.trim());
		} catch(NumberFormatException ex) {
			throw HttpServiceError.errorBadRequest("Invalid long value {0} for parameter {1}", s, name);
		}
	}

	//
	// Response
	//

	public void setResponseStatus(int status) {
		response.setStatus(status);
	}
	public void setResponseHeader(String name, String value) {
		response.setHeader(name, value);
	}
	public void setContentType(String contentType) {
		response.setContentType(contentType);
	}
	public void emitNoCacheHeader() {
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setDateHeader("Expires", 0);
	}
	public void emitETagHeader(String eTag) {
		response.setHeader("ETag", '"'+eTag+'"');
	}

	/**
	 * When the request's If-None-Match holds this ETag, answers 304 Not Modified and returns true.
	 */
	public boolean checkNotModifiedETag(String eTag) {
		String h = request.getHeader("If-None-Match");
		if(h!=null && eTag!=null) {
			for(String t: h.split(",")) {
				t = t.trim();
				if(t.startsWith("W/")) {
					t = t.substring(2);
				}
				if(t.equals("*") || t.equals('"'+eTag+'"') || t.equals(eTag)) {
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					return true;
				}
			}
		}
		return false;
	}

	public OutputStream getOutputStream() throws IOException {
		return response.getOutputStream();
	}

	/**
	 * A UTF-8 writer on the response.
	 */
	public Writer getWriter() throws IOException {
		response.setCharacterEncoding("UTF-8");
		return response.getWriter();
	}

	/**
	 * A JSON writer on the response, which is typed as JSON.
	 */
	public JsonWriter getJsonWriter() throws IOException {
		response.setContentType(JSON_CONTENT_TYPE);
		return new JsonWriter(getWriter(), true);
	}

	/**
	 * Answers a JSON value.
	 */
	public void emitJson(Object value) throws JsonException {
		try {
			response.setContentType(JSON_CONTENT_TYPE);
			emitNoCacheHeader();
			Writer w = getWriter();
			JsonJavaFactory.instance.toJson(w, value, true);
			w.flush();
		} catch(IOException ex) {
			throw new JsonException(ex, "Error while writing the response");
		}
	}

	/**
	 * Answers the JSON null value.
	 */
	public void emitNullJson() throws JsonException {
		emitJson(null);
	}

	/**
	 * Answers an error with its status and a JSON body {"code":status,"message":"..."}.
	 */
	public void emitError(HttpServiceError error) {
		if(response.isCommitted()) {
			return; // Part of the answer is gone already
		}
		try {
			response.reset();
			response.setStatus(error.getStatus());
			JsonObject o = new JsonObject();
			o.put("code", error.getStatus());
			o.put("message", error.getMessage());
			emitJson(o);
		} catch(JsonException ex) {
			// The client went away
		}
	}
}
