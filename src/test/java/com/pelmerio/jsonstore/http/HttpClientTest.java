/*
 * Starts the REST server in-process on a SQLite file at a free port, and opens two sessions on
 * that same server. One is a local system session, the other an HTTP client session, which deploys
 * database crm. The tests drive the remote session and compare its answers with the local one's.
 * They also check remote-only behaviour: not-found errors, locks, instances and redeployment. The
 * remoteStore and deletes tests both write into the same people store.
 */
package com.pelmerio.jsonstore.http;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.io.content.ByteArrayContent;
import com.pelmerio.config.jsonstore.JsonDbSqlite;
import com.pelmerio.jsonstore.Cursor;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.IdList;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.callback.CursorEntry;
import com.pelmerio.jsonstore.services.JsonStoreServer;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A remote session on the REST server (started in-process on a SQLite file and a free local
 * port) gives the same results as a local session on the same store.
 */
public class HttpClientTest {

	/**
	 * Document locking is enabled so that the lock calls in remoteStore work on crm.
	 */
	static final String DEFINITION = "{'label':'CRM','version':1,'documentLockEnabled':true,"
			+ "'stores':{'people':{'indexes':{'byName':{'keys':['lastName']}}}}}";
	/**
	 * Single quotes become double quotes at use. After John's age is updated to 41, only John
	 * matches, since Jane is 20.
	 */
	static final String QUERY = "{'lastName':'Doe','age':{'$gt':30}}";
	static final String JSQL = "SELECT $.firstName AS name FROM people WHERE $.lastName = 'Doe' ORDER BY $.firstName";

	@TempDir
	static Path dir;
	static JsonStoreServer rest;
	static HttpJsonDBServerImpl server;
	static Session remote;
	static Session local;

	@BeforeAll
	static void start() throws Exception {
		JsonDbSqlite bean = new JsonDbSqlite();
		bean.setFile(dir.resolve("store.db").toString());
		// Port 0 lets the server pick a free port, which is read back with getPort to build the
		// client URL.
		rest = JsonStoreServer.start(bean, 0);
		// The local session comes from the very server the REST service answers with, so both
		// sides see one store.
		local = ((LocalFullJsonDBServerImpl)rest.getJsonDBServer()).createSystemSession(null);
		// What a caller writes
		server = new HttpJsonDBServerImpl("http://localhost:"+rest.getPort()+JsonStoreServer.PATH);
		remote = server.createSession(null, null);
		remote.deployDatabase("crm", DEFINITION.replace('\'','"'), 0);
	}

	@AfterAll
	static void stop() throws Exception {
		// The sessions and the client are closed before the REST server stops.
		local.close();
		server.close();
		rest.stop();
	}

	@Test
	void remoteStore() throws Exception {
		assertTrue(Arrays.asList(remote.getDatabaseList()).contains("crm"));
		Database db = remote.getDatabase("crm");
		Store people = db.getStore("people");

		// Create, load, update
		Document john = people.newDocument().set("firstName", "John").set("lastName", "Doe").set("age", 40).save();
		people.newDocument().set("firstName", "Jane").set("lastName", "Doe").set("age", 20).save();
		// A document id is assigned on save, so a saved document has one greater than 0.
		assertTrue(john.getDocId()>0);
		Document loaded = people.loadDocument(john.getUnid());
		assertEquals("John", loaded.getString("firstName"));
		loaded.set("age", 41).save();
		assertEquals(41, people.loadDocument(john.getUnid()).getInt("age"));
		// The JSON text read remotely equals the text read locally for the same unid.
		assertEquals(local.getDatabase("crm").getStore("people").loadDocument(john.getUnid()).getJsonString(), people.loadDocument(john.getUnid()).getJsonString());

		// Cursor with a query and a count, as the local store answers
		Store localPeople = local.getDatabase("crm").getStore("people");
		Cursor c = people.openCursor().query(QUERY.replace('\'','"'));
		assertEquals(1, c.count());
		assertEquals(localPeople.openCursor().query(QUERY.replace('\'','"')).count(), c.count());
		assertEquals(john.getUnid(), c.findOne().getUnid());
		// Both IdLists are copied into lists so that assertEquals compares their contents.
		assertEquals(ids(localPeople.getIndex("byName").openCursor().key("Doe").findIds()), ids(people.getIndex("byName").openCursor().key("Doe").findIds()));

		// Attachment stored and read back
		loaded = people.loadDocument(john.getUnid());
		loaded.createAttachment("note.txt", new ByteArrayContent("hello".getBytes(StandardCharsets.UTF_8), "text/plain"));
		loaded.save();
		assertEquals("hello", people.loadDocument(john.getUnid()).getAttachment("note.txt").readAsString());

		// Lock
		db.lockDocument(john.getDocId(), 60000);
		assertNotNull(db.getDocumentLockUser(john.getDocId()));
		db.unlockDocument(john.getDocId());
		assertNull(db.getDocumentLockUser(john.getDocId()));

		// JSQL
		JsonArray rows = remote.openJsqlCursor().database("crm").query(JSQL).findJson();
		assertEquals(local.openJsqlCursor().database("crm").query(JSQL).findJson().toString(), rows.toString());
		// Ordered by firstName, Jane comes before John.
		assertEquals("Jane", ((JsonObject)rows.get(0)).getString("name"));
		// with a range and a filter
		people.newDocument().set("firstName", "Jim").set("lastName", "Doe").save();
		for(Session s: new Session[]{remote, local}) {
			rows = s.openJsqlCursor().database("crm").query(JSQL).range(1, 1).findJson();
			assertEquals("[{\"name\":\"Jim\"}]", rows.toString().replace(" ", ""));
			rows = s.openJsqlCursor().database("crm").query(JSQL).filter("{\"name\":\"Jane\"}").findJson();
			assertEquals("[{\"name\":\"Jane\"}]", rows.toString().replace(" ", ""));
			// The filter keeps Jim and John before the range applies, so skipping one leaves John.
			// The remote and local sessions must agree on this.
			rows = s.openJsqlCursor().database("crm").query(JSQL).filter("{\"name\":{\"$in\":[\"Jim\",\"John\"]}}").range(1, 1).findJson();
			assertEquals("[{\"name\":\"John\"}]", rows.toString().replace(" ", ""));
		}

		// Delete, then the store's not-found answer
		assertEquals(1, people.deleteDocument(john.getUnid()));
		JsonDBException ex = assertThrows(JsonDBException.class, () -> people.loadDocument(john.getUnid()));
		assertEquals(JsonDBException.Type.DocumentDoesNotExist, ex.getType());
		// With `DOCUMENT_NULL` a missing document yields null where the plain load throws
		// `DocumentDoesNotExist`.
		assertNull(people.loadDocument(john.getUnid(), Document.DOCUMENT_NULL));
	}

	@Test
	void deletes() throws Exception {
		Database db = remote.getDatabase("crm");
		Store people = db.getStore("people");
		int id = people.newDocument().set("lastName", "Del").save().getDocId();
		assertEquals(1, db.deleteDocumentById(id));
		for(int n=3; n<=5; n++) {
			people.newDocument().set("lastName", "Del").set("n", n).save();
		}
		// The $param is bound to min=4 at query time. Of n = 3, 4 and 5, two documents match and
		// are deleted.
		assertEquals(2, people.openCursor().query("{\"n\":{\"$gte\":{\"$param\":\"min\"}}}").param("min", 4).deleteAllDocuments(0));
		// An entry whose document was deleted since the find loads no document
		Document gone = people.newDocument().set("lastName", "Gone").save();
		// The entry is found while the document still exists, and the document is deleted
		// afterwards.
		CursorEntry e = people.openCursor().query("{\"lastName\":\"Gone\"}").findOne();
		people.deleteDocument(gone.getUnid());
		assertNull(e.loadDocument());
	}

	@Test
	void instance() throws Exception {
		remote.deployDatabase("ti", "{\"version\":1,\"stores\":{\"st\":{}}}", 0);
		remote.getDatabase("ti").getStore("st").newDocument().set("k", "default").save();
		// This session is bound to instance i1, so its write and its JSQL reach i1 data and not
		// the default row.
		Session i1 = server.createSession(null, "i1");
		i1.getDatabase("ti").getStore("st").newDocument().set("k", "i1").save();
		assertEquals("[{\"k\":\"i1\"}]", i1.openJsqlCursor().database("ti").query("SELECT $.k AS k FROM st").findJson().toString().replace(" ", ""));
	}

	@Test
	void deployReadsTheDefinitionAgain() throws Exception {
		remote.deployDatabase("t9", "{\"version\":1,\"stores\":{\"a\":{}}}", 0);
		// The store is fetched once before the update, so the client has already read version 1 of
		// the definition.
		remote.getDatabase("t9").getStore("a");
		// Redeploying version 2 with `DEPLOY_UPDATE` adds store b. It is found afterwards, so the
		// remote session picks up the new definition.
		remote.deployDatabase("t9", "{\"version\":2,\"stores\":{\"a\":{},\"b\":{}}}", LocalJsonDBServer.DEPLOY_UPDATE);
		assertNotNull(remote.getDatabase("t9").getStore("b"));
		remote.undeployDatabase("t9");
		// After the undeploy, reaching a store of t9 throws.
		assertThrows(JsonDBException.class, () -> remote.getDatabase("t9").getStore("a"));
	}

	private static List<Integer> ids(IdList l) throws Exception {
		List<Integer> r = new ArrayList<Integer>();
		for(int i=0; i<l.size(); i++) {
			r.add(l.get(i));
		}
		return r;
	}
}
