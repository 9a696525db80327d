package com.pelmerio.jsonstore.sql.impl.full;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.util.io.content.ByteArrayContent;
import com.pelmerio.config.jsonstore.JsonDbSqlite;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.JsonDBAccessException;
import com.pelmerio.jsonstore.meta._Database;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SQL store on a SQLite file, through LocalFullJsonDBServerImpl.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LocalStoreTest {

	static final String DB = "testdb";
	// Two stores, people with an index on lastName and full text search; alice reads, bob edits
	static final String DEFINITION = "{'label':'Test','version':1,'fulltextEnabled':true,"
			+ "'documentLockEnabled':true,'acl':{'entries':[{'type':4,'id':'alice','rights':1},{'type':4,'id':'bob','rights':31}]},"
			+ "'stores':{'people':{'fulltextEnabled':true,'taggingEnabled':true,'indexes':{'byName':{'keys':['lastName']}}},"
			+ "'notes':{}}}";

	@TempDir
	static Path dir;
	static LocalFullJsonDBServerImpl server;
	static SessionImpl session;

	@BeforeAll
	static void open() throws Exception {
		JsonDbSqlite bean = new JsonDbSqlite();
		bean.setFile(dir.resolve("store.db").toString());
		server = new LocalFullJsonDBServerImpl(bean.createSqlContext());
		session = server.createSystemSession(null);
		session.deployDatabase(DB, DEFINITION.replace('\'', '"'), 0);
	}

	@AfterAll
	static void close() throws Exception {
		session.close();
		server.close();
	}

	@Test @Order(1)
	void deployListAndMetadata() throws Exception {
		assertTrue(Arrays.asList(server.getDatabaseList()).contains(DB));
		_Database meta = session.getDatabaseMetadata(DB);
		assertEquals("Test", meta.getLabel());
		assertNotNull(meta.getStore("people").getIndex("byName"));
		assertNotNull(meta.getReplicaId());
		DatabaseImpl db = session.getDatabase(DB);
		assertTrue(db.isFtSearchEnabled());
		assertTrue(Arrays.asList(db.getStoreList()).containsAll(Arrays.asList("people","notes")));
	}

	@Test @Order(2)
	void documents() throws Exception {
		DatabaseImpl db = session.getDatabase(DB);
		StoreImpl people = db.getStore("people");
		DocumentImpl doe = people.newDocument("doe").set("firstName", "John").set("lastName", "Doe");
		doe.save();
		int id = doe.getDocId();
		assertTrue(id>0);

		// Read by unid, by id and by index key; update
		assertEquals("John", people.loadDocument("doe").getString("firstName"));
		assertEquals("doe", db.loadDocumentById(id).getUnid());
		assertEquals("doe", people.loadDocument("id:"+id).getUnid());
		DocumentImpl byKey = people.loadDocumentByIndex("byName", "Doe");
		byKey.set("age", 42).set(Document.SYSTEM_TAGS, new JsonArray(Arrays.asList("vip","friend"))).save();
		assertEquals(42, people.loadDocument("doe").getInt("age"));
		assertEquals(2, people.loadDocument("doe").getSeqId());
		assertEquals(1, people.documentCount());
		assertTrue(people.getTags(10, true).toString().contains("vip"));
		assertEquals(1, people.openCursor().tags("vip").count());

		// Parent and children
		DocumentImpl child = people.newDocument("kid").set("lastName", "Doe Jr");
		child.setParent(doe).save();
		assertEquals(1, people.loadDocument("doe").childrenCount());
		assertEquals(child.getDocId(), people.getChildren("doe").get(0));
		assertEquals("doe", people.loadDocument("kid").getParent().getUnid());

		// Attachment stored and read back
		doe = people.loadDocument("doe");
		doe.createAttachment("hello.txt", new ByteArrayContent("Hello world".getBytes(StandardCharsets.UTF_8), "text/plain"));
		doe.save();
		assertEquals("Hello world", people.loadDocument("doe").getAttachment("hello.txt").readAsString());

		// Lock and unlock
		db.lockDocument(id);
		assertEquals(session.getLockUser(), db.getDocumentLockUser(id));
		db.unlockDocument(id);
		assertNull(db.getDocumentLockUser(id));

		// Delete
		assertEquals(1, people.deleteDocument("kid"));
		assertFalse(people.documentExists("kid"));
		assertTrue(people.documentExists("doe"));
	}

	@Test @Order(3)
	void cursors() throws Exception {
		StoreImpl notes = session.getDatabase(DB).getStore("notes");
		StoreImpl people = session.getDatabase(DB).getStore("people");
		for(int i=1; i<=5; i++) {
			notes.newDocument("n"+i).set("rank", i*10).set("text", "note "+i).save();
		}
		people.newDocument("fruit").set("lastName", "Smith").set("comment", "likes banana bread").save();

		final List<Object> ranks = new ArrayList<Object>();
		notes.openCursor().query("{\"rank\":{\"$gt\":10}}").orderBy("rank").descending().range(1, 2).findDocuments(d -> ranks.add(d.getInt("rank")));
		assertEquals(Arrays.asList(40, 30), ranks);
		assertEquals(4, notes.openCursor().query("{\"rank\":{\"$gt\":10}}").count());

		Document found = people.openCursor().ftSearch("banana").findOneDocument();
		assertEquals("fruit", found.getUnid());
		assertEquals(0, people.openCursor().ftSearch("cherry").count());
	}

	@Test @Order(4)
	void userSecurity() throws Exception {
		SessionImpl alice = server.createSession(new UserImpl("alice"), null);
		try {
			DatabaseImpl db = alice.getDatabase(DB);
			assertEquals("John", db.getStore("people").loadDocument("doe").getString("firstName"));
			DocumentImpl doe = db.getStore("people").loadDocument("doe");
			assertTrue(doe.isReadOnly());
			assertThrows(JsonDBAccessException.class, () -> doe.set("age", 1).save());
			assertThrows(JsonDBAccessException.class, () -> db.getStore("notes").newDocument("x").save());
		} finally {
			alice.close();
		}
		SessionImpl bob = server.createSession(new UserImpl("bob"), null);
		try {
			bob.getDatabase(DB).getStore("notes").newDocument("bob1").set("rank", 1).save();
		} finally {
			bob.close();
		}
		assertTrue(session.getDatabase(DB).getStore("notes").documentExists("bob1"));
	}

	@Test @Order(5)
	void resetAndUndeploy() throws Exception {
		session.resetDatabase(DB);
		assertEquals(0, session.getDatabase(DB).documentCount());
		session.undeployDatabase(DB);
		assertFalse(server.databaseExists(DB));
	}
}
