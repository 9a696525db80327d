/*
 * Runs the REST routes of JsonStoreServer over HTTP against a SQLite file, one test per route
 * group. start launches the server on a free port and deploys the crm database from DEFINITION
 * through the deploy route. Each test then sends requests with call, which builds the URL from the
 * port and JsonStoreServer.PATH, or with ok, which also asserts status 200. create posts a
 * document to the people store and returns the JSON reply, from which tests take unid and docid.
 * All tests share one server and database, so each uses its own lastName values to keep its counts
 * and lookups apart.
 */
package com.pelmerio.jsonstore.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.config.jsonstore.JsonDbSqlite;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST server as JsonStoreServer starts it, on a SQLite file and a free local port: one test
 * a route group.
 */
public class JsonStoreServerTest {

	/**
	 * Single quotes stand for double quotes, which call swaps in before sending.
	 * documentLockEnabled serves the lock routes and taggingEnabled the tags route. byName keys on
	 * lastName and holds age as a value.
	 */
	private static final String DEFINITION = "{'label':'CRM','version':1,'documentLockEnabled':true,"
			+ "'stores':{'people':{'taggingEnabled':true,'indexes':{'byName':{'keys':['lastName'],'values':['age']}}}}}";

	@TempDir
	static Path dir;
	static JsonStoreServer server;
	/**
	 * One java.net.http client serves all requests; responses are parsed with the project's
	 * JsonJavaFactory.
	 */
	static HttpClient http = HttpClient.newHttpClient();

	/**
	 * Keeps the raw response beside the status and the body decoded as UTF-8; json parses the body
	 * again on each call.
	 */
	record Res(int status, String body, HttpResponse<byte[]> response) {
		Object json() throws Exception {
			return JsonJavaFactory.instance.fromJson(body);
		}
		JsonObject object() throws Exception {
			return (JsonObject)json();
		}
	}

	static Res call(String method, String path, Object body) throws Exception {
		// A null body sends no bytes and a byte array is sent as it is. A String has its single
		// quotes turned into double quotes before UTF-8 encoding. Any other type fails the cast.
		byte[] content = body==null ? new byte[0] : body instanceof byte[] ? (byte[])body : ((String)body).replace('\'','"').getBytes(StandardCharsets.UTF_8);
		// The path is appended to the server's base path, and any method name, DELETE included,
		// goes through method() with the given bytes.
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:"+server.getPort()+JsonStoreServer.PATH+path))
				.method(method, HttpRequest.BodyPublishers.ofByteArray(content)).build();
		HttpResponse<byte[]> res = http.send(r, HttpResponse.BodyHandlers.ofByteArray());
		return new Res(res.statusCode(), new String(res.body(), StandardCharsets.UTF_8), res);
	}

	static Res ok(String method, String path, Object body) throws Exception {
		Res r = call(method, path, body);
		// The failure message names the request and carries the response body, so an unexpected
		// status shows the server's error text.
		assertEquals(200, r.status(), method+" "+path+": "+r.body());
		return r;
	}

	static JsonObject create(String json) throws Exception {
		// The document content goes inside a json member of the request body, and the reply
		// carries the new document's unid and docid.
		return ok("POST", "/databases/crm/stores/people/documents", "{'json':"+json+"}").object();
	}

	@BeforeAll
	static void start() throws Exception {
		JsonDbSqlite bean = new JsonDbSqlite();
		bean.setFile(dir.resolve("store.db").toString());
		// Port 0 takes a free port, which call reads back through getPort.
		server = JsonStoreServer.start(bean, 0);
		// Deploy a database from a JSON body
		ok("POST", "/databases/crm/deploy", DEFINITION);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void listsDatabasesStoresIndexes() throws Exception {
		assertTrue(((JsonArray)ok("GET", "/databases", null).json()).contains("crm"));
		assertTrue(((JsonArray)ok("GET", "/databases/crm/stores", null).json()).contains("people"));
		assertTrue(((JsonArray)ok("GET", "/databases/crm/stores/people/indexes", null).json()).contains("byName"));
	}

	@Test
	public void documentCrudByIdAndKey() throws Exception {
		JsonObject doc = create("{'firstName':'Ann','lastName':'Crud'}");
		String unid = doc.getString("unid");
		int docId = doc.getInt("docid");
		String url = "/databases/crm/stores/people/documents/"+unid;
		assertEquals("Ann", ok("GET", url+"/json", null).object().getString("firstName"));
		ok("PUT", url, "{'json':{'firstName':'Anna','lastName':'Crud'}}");
		// The numeric docid reaches the document at database level; the reply wraps the content
		// under json.
		assertEquals("Anna", ok("GET", "/databases/crm/documents/"+docId, null).object().getObject("json").getString("firstName"));
		// The index key is a JSON value, here a quoted string, URL-encoded so that it fits in the
		// path.
		String key = URLEncoder.encode("\"Crud\"", StandardCharsets.UTF_8);
		assertEquals(unid, ok("GET", "/databases/crm/stores/people/indexes/byName/documents/"+key, null).object().getString("unid"));
		// DELETE reports how many documents it removed, and a later GET of the same URL gives 404.
		assertEquals(1, ok("DELETE", url, null).object().getInt("count"));
		assertEquals(404, call("GET", url, null).status());
	}

	@Test
	public void cursorsWithQuery() throws Exception {
		create("{'firstName':'Bob','lastName':'Query','age':40}");
		create("{'firstName':'Cid','lastName':'Query','age':20}");
		// Bob, aged 40, matches and Cid, aged 20, does not, so each route that takes this query
		// finds one document.
		String q = "{'query':{'lastName':'Query','age':{'$gt':30}}}";
		assertEquals(1, ok("POST", "/databases/crm/count", q).object().getInt("count"));
		assertEquals(1, ok("POST", "/databases/crm/stores/people/count", q).object().getInt("count"));
		// An index entry holds its key and values, not the document
		assertEquals(1, ok("POST", "/databases/crm/stores/people/indexes/byName/count", "{'key':'Query','query':{'age':{'$gt':30}}}").object().getInt("count"));
		// entries returns the matching rows as an array and ids the matching document ids; each
		// has one element here.
		assertEquals(1, ((JsonArray)ok("POST", "/databases/crm/stores/people/entries", q).json()).size());
		assertEquals(1, ((JsonArray)ok("POST", "/databases/crm/ids", q).json()).size());
	}

	@Test
	public void attachmentPutAndGet() throws Exception {
		String unid = create("{'lastName':'Att'}").getString("unid");
		String url = "/databases/crm/stores/people/documents/"+unid+"/attachments/note.txt";
		// The attachment body is sent as raw bytes, so call leaves it unchanged.
		ok("POST", url, "hello".getBytes(StandardCharsets.UTF_8));
		assertEquals("hello", ok("GET", url, null).body());
	}

	@Test
	public void lockAndUnlock() throws Exception {
		int docId = create("{'lastName':'Lock'}").getInt("docid");
		String url = "/databases/crm/documents/"+docId;
		ok("POST", url+"/lock", null);
		// After lock, the lock route names a user; after unlock, the same route's user is null.
		assertTrue(notEmpty(ok("GET", url+"/lock", null).object().getString("user")));
		ok("POST", url+"/unlock", null);
		assertEquals(null, ok("GET", url+"/lock", null).object().getString("user"));
	}

	private static boolean notEmpty(String s) {
		return s!=null && !s.isEmpty();
	}

	@Test
	public void tags() throws Exception {
		// _tags in the content sets the document's tags; the tags route is checked on its raw
		// body.
		create("{'lastName':'Tag','_tags':['red','blue']}");
		String tags = ok("GET", "/databases/crm/stores/people/tags", null).body();
		assertTrue(tags.contains("red") && tags.contains("blue"), tags);
	}

	@Test
	public void jsql() throws Exception {
		create("{'firstName':'Dan','lastName':'Jsql'}");
		// The body is passed as bytes, so call keeps the single quotes of the SQL string literal.
		// Each row is an object keyed by the alias name.
		JsonArray rows = (JsonArray)ok("POST", "/jsql", "{\"database\":\"crm\",\"query\":\"SELECT $.firstName AS name FROM people WHERE $.lastName = 'Jsql'\"}".getBytes(StandardCharsets.UTF_8)).json();
		assertEquals(1, rows.size());
		assertEquals("Dan", rows.getObject(0).getString("name"));
	}

	@Test
	public void deletes() throws Exception {
		// A separate database del, so the store-wide delete operation counts only its own two
		// documents.
		ok("POST", "/databases/del/deploy", "{'version':1,'stores':{'st':{}}}");
		ok("POST", "/databases/del/stores/st/documents", "{'json':{'n':1}}");
		ok("POST", "/databases/del/stores/st/documents", "{'json':{'n':2}}");
		assertEquals(2, ok("POST", "/databases/del/stores/st/operation/delete", null).object().getInt("count"));
	}

	@Test
	public void socialOfAUser() throws Exception {
		String url = "/databases/crm/stores/people/documents/"+create("{'lastName':'Social'}").getString("unid")+"/social?user=bob";
		// read, rate and share are set for user bob in one PUT, and the reply returns all three.
		JsonObject o = ok("PUT", url+"&read=true&rate=4&share=true", null).object();
		assertEquals("true true 4", o.getBoolean("read")+" "+o.getBoolean("share")+" "+o.getInt("rate"));
	}

	@Test
	public void informationAndUser() throws Exception {
		// The empty path is the server root, which answers with a server member.
		assertTrue(ok("GET", "", null).object().containsKey("server"));
		// /user describes the caller, whose dn is not empty.
		assertTrue(notEmpty(ok("GET", "/user", null).object().getString("dn")));
	}

	@Test
	public void errors() throws Exception {
		// An unknown database gives 404 and an unsupported method gives 405, each with a JSON
		// message that names the cause.
		Res r = call("GET", "/databases/nodb/stores", null);
		assertEquals(404, r.status());
		assertTrue(r.object().getString("message").contains("nodb"), r.body());
		r = call("DELETE", "/databases", null);
		assertEquals(405, r.status());
		assertTrue(r.object().getString("message").contains("DELETE"), r.body());
	}
}
