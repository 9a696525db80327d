package com.pelmerio.jsonstore.http;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.HttpJsonDBServer;
import com.pelmerio.jsonstore.UrlBuilder;
import com.pelmerio.jsonstore.local.InstanceImpl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A JSON store reached through its REST API at a base URL, such as
 * <code>http://localhost:8080/jsonstore</code>. Each session has its own HTTP client; the server
 * keeps the database definitions read by the sessions, by user, database and instance.
 */
public class HttpJsonDBServerImpl implements HttpJsonDBServer {

	private final String baseUrl;
	/**
	 * This is a plain HashMap, so it is only touched through the synchronized methods of this
	 * object.
	 */
	private final Map<String,JsonObject> databaseDefs = new HashMap<String,JsonObject>();
	UrlBuilder urlBuilder;

	public HttpJsonDBServerImpl(String baseUrl) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0,baseUrl.length()-1) : baseUrl;
		this.urlBuilder = new UrlBuilder() {
			@Override
			public String getDocumentUrl(String database, String store, String unid, String instance) {
				return url(instance, "databases", database, "stores", store, "documents", unid);
			}
			@Override
			public String getAttachmentUrl(String database, String store, String unid, String attachmentName, String instance) {
				return url(instance, "databases", database, "stores", store, "documents", unid, "attachments", attachmentName);
			}
		};
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	@Override
	public synchronized void close() {
		databaseDefs.clear();
	}

	/**
	 * @param authContext adds the credentials to each request, or null for anonymous access
	 * @param dbAlias the database instance the session works on, or null for the default one
	 */
	@Override
	public SessionImpl createSession(HttpClient.Authenticator authContext, String dbAlias) throws JsonException {
		HttpClient client = new HttpClient(baseUrl, authContext);
		return new SessionImpl(new HttpStoreClient(client, dbAlias), this, dbAlias);
	}

	@Override
	public SessionImpl createBasicSession(String name, String password, String dbAlias) throws JsonException {
		return createSession(new HttpClient.BasicAuthenticator(name, password), dbAlias);
	}

	InstanceImpl createInstance(String instanceName) {
		return new InstanceImpl(instanceName);
	}

	synchronized JsonObject getDatabaseDef(String userDn, String database, String instanceId) {
		return databaseDefs.get(key(userDn, database, instanceId));
	}
	synchronized void putDatabaseDef(String userDn, String database, String instanceId, JsonObject def) {
		databaseDefs.put(key(userDn, database, instanceId), def);
	}
	synchronized void removeDatabaseDefs(String database) {
		// Keys are userDn, database and instanceId joined by newlines, so this drops the entries
		// of every user and instance of that database.
		databaseDefs.keySet().removeIf(k -> k.contains('\n'+database+'\n'));
	}
	private static String key(String userDn, String database, String instanceId) {
		return userDn+'\n'+database+'\n'+instanceId;
	}

	private String url(String instance, String... parts) {
		StringBuilder b = new StringBuilder(baseUrl);
		for(String p: parts) {
			// URLEncoder does form encoding and turns a space into '+', which a path would keep as
			// a literal plus, so it becomes %20. A real '+' is already %2B at that point, so only
			// spaces change: "my db" becomes "my%20db".
			b.append('/').append(URLEncoder.encode(p, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		if(StringUtil.isNotEmpty(instance)) {
			// A null or empty instance adds no query parameter.
			b.append("?instance=").append(URLEncoder.encode(instance, StandardCharsets.UTF_8));
		}
		return b.toString();
	}
}
