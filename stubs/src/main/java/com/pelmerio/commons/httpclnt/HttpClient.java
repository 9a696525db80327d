// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.httpclnt;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * REST client on a base URL, over the JDK's java.net.http client.
 * <p>
 * A request names its path as parts, each one URL encoded and appended to the base URL, and
 * its query parameters as a map. JSON answers are parsed with the client's JSON factory. An
 * answer with a status of 400 or more throws a JsonException carrying the status and the
 * server's message (the "message" of a JSON error body, or the body text).
 * </p>
 */
public class HttpClient {

	/**
	 * Adds the credentials to each request.
	 */
	public interface Authenticator {
		void authenticate(HttpRequest.Builder request);
	}

	/**
	 * HTTP basic authentication.
	 */
	public static class BasicAuthenticator implements Authenticator {
		private String authorization;
		public BasicAuthenticator(String user, String password) {
			String s = user+":"+(password!=null ? password : "");
			this.authorization = "Basic "+Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
		}
		@Override
		public void authenticate(HttpRequest.Builder request) {
			request.header("Authorization", authorization);
		}
	}

	/**
	 * A request body.
	 */
	public interface HttpContent {
		String getMimeType(HttpClient client) throws IOException;
		void copyTo(HttpClient client, OutputStream os) throws IOException;
	}

	/**
	 * A binary attachment sent along with a JSON body.
	 */
	public interface BinaryAttachment {
		String getName() throws IOException;
		void copyTo(OutputStream os) throws IOException;
	}

	/**
	 * A JSON body. With attachments, the body is multipart/form-data: a part named "json" holding
	 * the JSON text, then one part named "attachment" per attachment, its file name being the
	 * attachment name (with '"', CR and LF written %22, %0D, %0A) and its content the raw bytes.
	 */
	public static class HttpContentJson implements HttpContent {
		private Object json;
		private List<BinaryAttachment> attachments;
		private String boundary;

		public HttpContentJson(Object json) {
			this(json,null);
		}
		public HttpContentJson(Object json, List<BinaryAttachment> attachments) {
			this.json = json;
			this.attachments = attachments;
			if(attachments!=null && !attachments.isEmpty()) {
				this.boundary = "----jstore"+UUID.randomUUID().toString().replace("-", "");
			}
		}

		@Override
		public String getMimeType(HttpClient client) throws IOException {
			return boundary!=null ? "multipart/form-data; boundary="+boundary : "application/json; charset=UTF-8";
		}

		@Override
		public void copyTo(HttpClient client, OutputStream os) throws IOException {
			byte[] text;
			try {
				text = client.getJsonFactory().toJson(json).getBytes(StandardCharsets.UTF_8);
			} catch(JsonException ex) {
				throw new IOException(ex);
			}
			if(boundary==null) {
				os.write(text);
				return;
			}
			writeAscii(os, "--"+boundary+"\r\nContent-Disposition: form-data; name=\"json\"\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n");
			os.write(text);
			for(BinaryAttachment att: attachments) {
				String name = att.getName().replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
				writeAscii(os, "\r\n--"+boundary+"\r\n");
				os.write(("Content-Disposition: form-data; name=\"attachment\"; filename=\""+name+"\"\r\n").getBytes(StandardCharsets.UTF_8));
				writeAscii(os, "Content-Type: application/octet-stream\r\n\r\n");
				att.copyTo(os);
			}
			writeAscii(os, "\r\n--"+boundary+"--\r\n");
		}
		private static void writeAscii(OutputStream os, String s) throws IOException {
			os.write(s.getBytes(StandardCharsets.US_ASCII));
		}
	}

	/**
	 * A request being built, then run by asJson, asEmpty or asInputStream. The answer's headers can
	 * be read once it ran.
	 */
	public class Request {
		private String method;
		private String[] parts;
		private Map<String,Object> params;
		private HttpContent content;
		private int status;
		private HttpHeaders headers;

		Request(String method) {
			this.method = method;
		}

		public Request parts(String... parts) {
			this.parts = parts;
			return this;
		}
		public Request params(Map<String,Object> params) {
			this.params = params;
			return this;
		}
		public Request content(HttpContent content) {
			this.content = content;
			return this;
		}

		/**
		 * @return the parsed JSON answer, null for an empty body or a GET answered 404 (not found)
		 */
		public Object asJson() throws JsonException {
			InputStream is;
			try {
				is = asInputStream();
			} catch(JsonException ex) {
				if(status==404 && method.equals("GET")) {
					return null;
				}
				throw ex;
			}
			try (is) {
				String s = new String(is.readAllBytes(), StandardCharsets.UTF_8);
				return s.isBlank() ? null : getJsonFactory().fromJson(s);
			} catch(IOException ex) {
				throw new JsonException(ex, "Error while reading the answer of {0}", url());
			}
		}

		public void asEmpty() throws JsonException {
			InputStream is = asInputStream();
			try (is) {
				is.transferTo(OutputStream.nullOutputStream());
			} catch(IOException ex) {
				throw new JsonException(ex, "Error while reading the answer of {0}", url());
			}
		}

		/**
		 * @return the body of the answer, which the caller closes
		 */
		public InputStream asInputStream() throws JsonException {
			String url = url();
			try {
				HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
				if(content!=null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					content.copyTo(HttpClient.this, bos);
					b.header("Content-Type", content.getMimeType(HttpClient.this));
					b.method(method, HttpRequest.BodyPublishers.ofByteArray(bos.toByteArray()));
				} else {
					b.method(method, HttpRequest.BodyPublishers.noBody());
				}
				if(authenticator!=null) {
					authenticator.authenticate(b);
				}
				HttpResponse<InputStream> r = client.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
				this.status = r.statusCode();
				this.headers = r.headers();
				if(status>=400) {
					String body;
					try (InputStream is = r.body()) {
						body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
					}
					throw new JsonException(null, "HTTP error {0} from {1} {2}: {3}", status, method, url, errorMessage(body));
				}
				return r.body();
			} catch(IOException ex) {
				throw new JsonException(ex, "Error while calling {0} {1}", method, url);
			} catch(InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new JsonException(ex, "Interrupted while calling {0} {1}", method, url);
			}
		}

		/**
		 * @return the first value of an answer header, or null
		 */
		public String getHeaderValue(String name) {
			return headers!=null ? headers.firstValue(name).orElse(null) : null;
		}

		private String url() {
			StringBuilder b = new StringBuilder(baseUrl);
			if(parts!=null) {
				for(String p: parts) {
					b.append('/');
					b.append(encode(p!=null ? p : ""));
				}
			}
			if(params!=null) {
				char sep = '?';
				for(Map.Entry<String,Object> e: params.entrySet()) {
					if(e.getValue()!=null) {
						b.append(sep).append(encode(e.getKey())).append('=').append(encode(String.valueOf(e.getValue())));
						sep = '&';
					}
				}
			}
			return b.toString();
		}
	}

	private String baseUrl;
	private Authenticator authenticator;
	private java.net.http.HttpClient client;

	public HttpClient(String baseUrl) {
		this(baseUrl,null);
	}
	public HttpClient(String baseUrl, Authenticator authenticator) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length()-1) : baseUrl;
		this.authenticator = authenticator;
		this.client = java.net.http.HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(30))
				.followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
				.build();
	}

	/**
	 * @return a new, ordered map for the query parameters of a request
	 */
	public static Map<String,Object> queryString() {
		return new LinkedHashMap<String,Object>();
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public JsonFactory getJsonFactory() {
		return JsonJavaFactory.instance;
	}

	/**
	 * Attachments always travel as binary parts (see HttpContentJson): the choice changes nothing.
	 */
	public void setJsonBinary(boolean jsonBinary) {
	}

	/**
	 * Requests run in the calling thread.
	 */
	public boolean isAsync() {
		return false;
	}

	//
	// Requests
	//

	public Request get() {
		return new Request("GET");
	}
	public Request post() {
		return new Request("POST");
	}
	public Request put() {
		return new Request("PUT");
	}
	public Request delete() {
		return new Request("DELETE");
	}

	public Object getAsJson(String[] parts) throws JsonException {
		return get().parts(parts).asJson();
	}
	public Object getAsJson(String[] parts, Map<String,Object> params) throws JsonException {
		return get().parts(parts).params(params).asJson();
	}
	public void getAsEmpty(String[] parts, Map<String,Object> params) throws JsonException {
		get().parts(parts).params(params).asEmpty();
	}
	public InputStream getAsInputStream(String[] parts, Map<String,Object> params) throws JsonException {
		return get().parts(parts).params(params).asInputStream();
	}
	public Object deleteAsJson(String[] parts, Map<String,Object> params) throws JsonException {
		return delete().parts(parts).params(params).asJson();
	}
	public Object postAsJson(String[] parts) throws JsonException {
		return post().parts(parts).asJson();
	}
	public Object postAsJson(String[] parts, Map<String,Object> params) throws JsonException {
		return post().parts(parts).params(params).asJson();
	}
	public Object postAsJson(String[] parts, Map<String,Object> params, HttpContent content) throws JsonException {
		return post().parts(parts).params(params).content(content).asJson();
	}
	public void postAsEmpty(String[] parts, Map<String,Object> params, HttpContent content) throws JsonException {
		post().parts(parts).params(params).content(content).asEmpty();
	}
	public Object putAsJson(String[] parts, Map<String,Object> params) throws JsonException {
		return put().parts(parts).params(params).asJson();
	}
	public Object putAsJson(String[] parts, Map<String,Object> params, HttpContent content) throws JsonException {
		return put().parts(parts).params(params).content(content).asJson();
	}

	//
	// Utilities
	//

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * The "message" of a JSON error body, else the body itself.
	 */
	private String errorMessage(String body) {
		try {
			Object o = getJsonFactory().fromJson(body);
			if(getJsonFactory().isObject(o)) {
				Object m = getJsonFactory().getProperty(o, "message");
				if(m!=null) {
					return m.toString();
				}
			}
		} catch(JsonException ex) {
			// Not JSON
		}
		return body;
	}
}
