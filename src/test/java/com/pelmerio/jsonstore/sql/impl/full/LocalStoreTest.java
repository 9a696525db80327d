/*
 * Exercises the SQL JSON store on a SQLite file through LocalFullJsonDBServerImpl: deployment and
 * metadata, documents, cursors and queries, index keys, user rights, and redeploy, reset and
 * undeploy. open deploys DEFINITION once with a system session that all tests share, and the tests
 * run in @Order. Later tests use documents that earlier ones saved, such as doe, n5, fruit and the
 * staff entries, so moving or dropping a test changes what later ones find. find and found wrap
 * cursor calls on the items and ages stores and return their matches as lists that can be
 * compared. Sessions for alice and bob are opened and closed inside the tests that check the ACL.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.AbstractException;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.util.io.content.ByteArrayContent;
import com.pelmerio.config.jsonstore.JsonDbSqlite;
import com.pelmerio.jsonstore.Cursor;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The SQL store on a SQLite file, through LocalFullJsonDBServerImpl.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LocalStoreTest {

	/**
	 * The name appears in the error message checked after undeploy.
	 */
	static final String DB = "testdb";
	// Stores: people with an index on lastName, full text search and read marks; staff with a boolean index key and
	// an index field; rated with an index on _rate; ages with two store fields; alice reads, bob edits
	static final String DEFINITION = "{'label':'Test','version':1,'fulltextEnabled':true,'fields':[{'_class':0,'name':'due','type':3,'path':'due'}],"
			+ "'documentLockEnabled':true,'acl':{'entries':[{'type':4,'id':'alice','rights':1},{'type':4,'id':'bob','rights':31}]},"
			+ "'stores':{'people':{'fulltextEnabled':true,'taggingEnabled':true,'readMarkEnabled':true,'indexes':{'byName':{'keys':['lastName']}}},"
			+ "'staff':{'indexes':{'byName':{'keys':['lastName'],'fields':['skills']},'byActive':{'keys':[{'_class':0,'name':'active','path':'active','type':2}]}}},"
			+ "'notes':{},'rated':{'socialIndex':true,'indexes':{'byRate':{'keys':['_rate']}}},'items':{},"
			+ "'ages':{'fields':[{'name':'age','type':1,'path':'age'},{'name':'city','type':0,'path':'city'}]}}}";

	@TempDir
	static Path dir;
	static LocalFullJsonDBServerImpl server;
	static SessionImpl session;

	@BeforeAll
	static void open() throws Exception {
		JsonDbSqlite bean = new JsonDbSqlite();
		bean.setFile(dir.resolve("store.db").toString());
		// The server is built on the SQL context that the SQLite bean creates for the file.
		server = new LocalFullJsonDBServerImpl(bean.createSqlContext());
		session = server.createSystemSession(null);
		// Single quotes become double quotes so that the definition is valid JSON.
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
		// A deployed database carries a replica id in its metadata.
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
		// The id is assigned by save and is positive.
		int id = doe.getDocId();
		assertTrue(id>0);

		// Read by unid, by id and by index key; update
		assertEquals("John", people.loadDocument("doe").getString("firstName"));
		assertEquals("doe", db.loadDocumentById(id).getUnid());
		// The id: prefix lets loadDocument take a numeric document id where a unid is expected.
		assertEquals("doe", people.loadDocument("id:"+id).getUnid());
		DocumentImpl byKey = people.loadDocumentByIndex("byName", "Doe");
		// A document loaded through the byName key Doe saves back like one loaded by unid;
		// SYSTEM_TAGS holds its tags, which getTags and the tags cursor then find.
		byKey.set("age", 42).set(Document.SYSTEM_TAGS, new JsonArray(Arrays.asList("vip","friend"))).save();
		assertEquals(42, people.loadDocument("doe").getInt("age"));
		// The sequence id counts the saves: 1 on creation, 2 after this update.
		assertEquals(2, people.loadDocument("doe").getSeqId());
		assertEquals(1, people.documentCount());
		assertTrue(people.getTags(10, true).toString().contains("vip"));
		assertEquals(1, people.openCursor().tags("vip").count());

		// Parent and children
		DocumentImpl child = people.newDocument("kid").set("lastName", "Doe Jr");
		// setParent links kid to doe, so doe counts one child and getChildren gives kid's docid.
		child.setParent(doe).save();
		assertEquals(1, people.loadDocument("doe").childrenCount());
		assertEquals(child.getDocId(), people.getChildren("doe").get(0));
		assertEquals("doe", people.loadDocument("kid").getParent().getUnid());

		// Attachment stored and read back
		doe = people.loadDocument("doe");
		doe.createAttachment("hello.txt", new ByteArrayContent("Hello world".getBytes(StandardCharsets.UTF_8), "text/plain"));
		doe.save();
		assertEquals("Hello world", people.loadDocument("doe").getAttachment("hello.txt").readAsString());
		// Replaced, it takes a new date and ETag
		String etag = people.loadDocument("doe").getAttachment("hello.txt").getETag();
		// A two-millisecond pause puts the replacement in another millisecond, so its ETag can
		// differ from the first.
		Thread.sleep(2);
		doe = people.loadDocument("doe");
		doe.createAttachment("hello.txt", new ByteArrayContent("Bye".getBytes(StandardCharsets.UTF_8), "text/plain"));
		doe.save();
		assertNotEquals(etag, people.loadDocument("doe").getAttachment("hello.txt").getETag());

		// Loaded from a store cursor without the read mark, it stays unread
		SessionImpl alice = server.createSession(new UserImpl("alice"), null);
		try {
			// alice has rights 1 in the ACL, enough to read, and people has readMarkEnabled, so
			// whether a document is read is tracked per user.
			assertFalse(alice.getDatabase(DB).getStore("people").openCursor().findOne().loadDocument(Document.DOCUMENT_NOREADMARK).isRead());
		} finally {
			alice.close();
		}

		// Lock and unlock
		db.lockDocument(id);
		// The lock belongs to the system session's lock user.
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
		// rank above 10 leaves 20, 30, 40 and 50. Descending gives 50, 40, 30, 20, and range(1, 2)
		// skips one and takes two, giving 40 and 30.
		notes.openCursor().query("{\"rank\":{\"$gt\":10}}").orderBy("rank").descending().range(1, 2).findDocuments(d -> ranks.add(d.getInt("rank")));
		assertEquals(Arrays.asList(40, 30), ranks);
		// Four ranks pass the query.
		assertEquals(4, notes.openCursor().query("{\"rank\":{\"$gt\":10}}").count());

		// With full text enabled on the database and on people, ftSearch finds the word banana in
		// comment.
		Document found = people.openCursor().ftSearch("banana").findOneDocument();
		assertEquals("fruit", found.getUnid());
		assertEquals(0, people.openCursor().ftSearch("cherry").count());
	}

	/** The unids that a query on the items store finds, sorted. */
	static List<String> find(String query, Object... params) throws Exception {
		return find(0, query, params);
	}
	/**
	 * options goes to the cursor as it is, so Cursor.QUERY_NOSQL makes the query run in memory.
	 * params come as name and value pairs. The unids are sorted so results compare as lists
	 * whatever order the rows come in.
	 */
	static List<String> find(int options, String query, Object... params) throws Exception {
		StoreImpl items = session.getDatabase(DB).getStore("items");
		Cursor c = items.openCursor().options(options).query(query.replace('\'', '"'));
		// Steps by two: params[i] is the name and params[i+1] its value.
		for(int i=0; i<params.length; i+=2) {
			c.param((String)params[i], params[i+1]);
		}
		List<String> unids = new ArrayList<String>();
		c.findDocuments(d -> unids.add(d.getUnid()));
		Collections.sort(unids);
		return unids;
	}

	@Test @Order(4)
	void queryOperators() throws Exception {
		StoreImpl items = session.getDatabase(DB).getStore("items");
		// i1 and i2 set due, which the database field due reads through @due; i3 has neither due
		// nor nums.
		items.newDocument("i1").set("name", "Alice").set("due", "2020-01-01T00:00:00Z").set("age", 15).set("address", JsonObject.of("city", "Paris")).set("nums", new JsonArray(Arrays.asList(1, 7))).save();
		items.newDocument("i2").set("name", "Bob").set("due", "2099-01-01T00:00:00Z").set("age", 30).set("address", JsonObject.of("city", "Lyon")).set("nums", new JsonArray(Arrays.asList(2))).save();
		items.newDocument("i3").set("name", "Anna").set("age", 45).set("address", JsonObject.of("city", "Paris")).save();

		// Equality and paths
		assertEquals(List.of("i2"), find("{'name':'Bob'}"));
		assertEquals(List.of("i1","i3"), find("{'address.city':'Paris'}"));
		assertEquals(List.of("i3"), find("{'address.city':'Paris','age':45}"));
		// Comparisons, with a parameter
		assertEquals(List.of("i2","i3"), find("{'age':{'$gt':{'$param':'min'}}}", "min", 20));
		assertEquals(List.of("i1","i2"), find("{'age':{'$gte':15,'$lte':30}}"));
		// Both conditions on age must hold: not 45 and above 20 leaves Bob at 30.
		assertEquals(List.of("i2"), find("{'age':{'$ne':45,'$gt':20}}"));
		// $in and $nin
		assertEquals(List.of("i1","i2"), find("{'name':{'$in':['Bob','Alice']}}"));
		assertEquals(List.of("i3"), find("{'name':{'$nin':['Bob','Alice']}}"));
		// $and, $or, $not
		assertEquals(List.of("i1","i2"), find("{'$or':[{'name':'Bob'},{'age':15}]}"));
		assertEquals(List.of("i3"), find("{'$and':[{'address.city':'Paris'},{'age':{'$gt':20}}]}"));
		assertEquals(List.of("i1","i3"), find("{'$not':{'name':'Bob'}}"));
		// $like and the string operators
		assertEquals(List.of("i1","i3"), find("{'name':{'$like':'A*'}}"));
		// All three string conditions must hold together, and only Alice meets them.
		assertEquals(List.of("i1"), find("{'name':{'$contains':'lic','$startsWith':'Al','$endsWith':'ce'}}"));
		// Parts that SQL cannot hold are checked in memory, beside the ones it holds
		assertEquals(List.of("i1","i3"), find("{'name':{'$ne':'Bob','$like':{'$param':'pat'}}}", "pat", "A*"));
		// $contains on the array nums matches i1, whose list holds 7; $ne null drops i3, which has
		// no nums.
		assertEquals(List.of("i1"), find("{'nums':{'$ne':null,'$contains':7}}"));
		// The same as in memory (QUERY_NOSQL): $not of a partly translated condition, dates of a query field, a list holding null
		String[][] cases = {{"{'$not':{'name':'Bob','nums':{'$contains':7}}}","i1","i2","i3"}, {"{'$not':{'name':{'$like':{'$param':'p'}}}}","i2"},
				{"{'@due':{'$lt':{'$now':1}}}","i1"}, {"{'@due':{'$gt':{'$today':1}}}","i2"}, {"{'@due':{'$lt':{'$param':'d'}}}","i1"}, {"{'@due':{'$gt':'2050-01-01T00:00:00Z'}}","i2"},
				{"{'@due':{'$in':['2020-01-01T00:00:00Z']}}","i1"}, {"{'name':{'$in':['Bob',null]}}","i2"}};
		// Each case runs twice, in memory and through SQL, and both runs must give the listed
		// unids; the parameters p and d are passed to every case whether it uses them or not.
		for(String[] q: cases) {
			List<String> expected = Arrays.asList(q).subList(1, q.length);
			// d is the current time, so @due before d finds only the 2020 item.
			assertEquals(expected, find(Cursor.QUERY_NOSQL, q[0], "p", "A*", "d", new Date()), q[0]);
			assertEquals(expected, find(q[0], "p", "A*", "d", new Date()), q[0]);
		}
		// _rate of a document is its rate, in an index key and in memory
		StoreImpl rated = session.getDatabase(DB).getStore("rated");
		// rate is called on the document that save returns; rated has socialIndex set, and its
		// byRate index keys on _rate.
		rated.newDocument("r1").save().rate(4);
		assertEquals(1, rated.getIndex("byRate").openCursor().key(4).count());
		List<String> byRate = new ArrayList<String>();
		// The same _rate condition also matches in a plain store query.
		rated.findDocuments(d -> byRate.add(d.getUnid()), "{\"_rate\":4}");
		assertEquals(List.of("r1"), byRate);
		// A malformed query is refused
		Exception e = assertThrows(Exception.class, () -> find("{'age':{'$bigger':10}}"));
		// The stacked messages of the exception name the unknown operator.
		assertTrue(AbstractException.getStackedMessages(e).contains("Unknown comparison operator $bigger"), AbstractException.getStackedMessages(e));
	}

	@Test @Order(5)
	void userSecurity() throws Exception {
		// alice, with rights 1, reads doe but gets a read-only document: saving it fails, and so
		// does creating a note.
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
			// bob's rights 31 let him create a note, which the system session then finds.
			bob.getDatabase(DB).getStore("notes").newDocument("bob1").set("rank", 1).save();
		} finally {
			bob.close();
		}
		assertTrue(session.getDatabase(DB).getStore("notes").documentExists("bob1"));
	}

	/** The ages, or the keys of the category rows, that a cursor on the ages store finds. */
	static List<Object> found(Cursor c) throws Exception {
		List<Object> l = new ArrayList<Object>();
		// Category rows add their key and document rows their age, so a categorized cursor gives
		// each key followed by the ages under it.
		c.find(e -> l.add(e.isCategory() ? e.getKey() : e.getInt("age")));
		return l;
	}

	@Test @Order(7)
	void cursorRangesAndCounts() throws Exception {
		StoreImpl ages = session.getDatabase(DB).getStore("ages");
		for(int i=0; i<6; i++) {
			// Ages run from 0 to 50 in steps of 10, and cities cycle Lyon, Nice, Paris, so Lyon
			// has 0 and 30, Nice has 10 and 40, and Paris has 20 and 50.
			ages.newDocument("a"+i).set("age", i*10).set("city", new String[]{"Lyon","Nice","Paris"}[i%3]).save();
		}
		// A query checked in memory pages after the filter
		String q = "{\"age\":{\"$gte\":30}}";
		// In memory the filter keeps 30, 40 and 50 and the range applies afterwards: range(0, 2)
		// gives 30 and 40, range(1, 2) gives 40 and 50.
		assertEquals(List.of(30, 40), found(ages.openCursor().query(q).options(Cursor.QUERY_NOSQL).range(0, 2)));
		assertEquals(List.of(40, 50), found(ages.openCursor().query(q).options(Cursor.QUERY_NOSQL).range(1, 2)));
		// countWithLimit honours the range and gives 2.
		assertEquals(2, ages.openCursor().query(q).options(Cursor.QUERY_NOSQL).range(0, 2).countWithLimit());
		// count() ignores the range when it walks the rows
		assertEquals(6, ages.openCursor().options(Cursor.HIERARCHY_NOSQL).hierarchical(Cursor.HIERARCHY_ALL).range(2, 0).count());
		// The parameter * matches every city, so all three ages of 30 and more are counted despite
		// range(1, 0).
		assertEquals(3, ages.openCursor().query("{\"age\":{\"$gte\":30},\"city\":{\"$like\":{\"$param\":\"p\"}}}").param("p", "*").range(1, 0).count());
		// Keys on a store field, counted
		assertEquals(1, ages.openCursor().orderBy("@age").key(20).count());
		assertEquals(3, ages.openCursor().orderBy("@age").startKey(30).count());
		assertEquals(3, ages.openCursor().orderBy("@city").categories(1).key("Paris").count());
		// Categories, in descending order
		assertEquals(Arrays.asList("Paris", 50, 20, "Nice", 40, 10, "Lyon", 30, 0), found(ages.openCursor().orderBy("@city").categories(1).descending()));
	}

	@Test @Order(8)
	void hierarchicalAndIndexOrders() throws Exception {
		StoreImpl notes = session.getDatabase(DB).getStore("notes");
		// n5a, with no rank, becomes a child of n5, whose rank is 50.
		notes.newDocument("n5a").setParent(notes.loadDocument("n5")).save();
		// A hierarchical count with an orderBy, and a hierarchical full text cursor ordered by rank and a field
		assertEquals(2, notes.openCursor().query("{\"rank\":50}").orderBy("rank").hierarchical(Cursor.HIERARCHY_ALL).count());
		List<String> unids = new ArrayList<String>();
		// _ftRank orders by full text rank, then by lastName; fruit is the only people document
		// holding banana.
		session.getDatabase(DB).getStore("people").openCursor().ftSearch("banana").orderBy("_ftRank", "lastName").hierarchical(Cursor.HIERARCHY_ALL).findDocuments(d -> unids.add(d.getUnid()));
		assertEquals(List.of("fruit"), unids);
		// An index cursor ordered by a JSON path
		List<String> names = new ArrayList<String>();
		session.getDatabase(DB).getStore("staff").getIndex("byName").openCursor().orderBy("lastName").findDocuments(d -> names.add(d.getString("lastName")));
		// The staff entries come back sorted by lastName, although Zed was created first.
		assertEquals(List.of("Doe","Xi","Yu","Zed"), names);
	}

	@Test @Order(6)
	void indexKeysAndCursors() throws Exception {
		StoreImpl staff = session.getDatabase(DB).getStore("staff");
		// An index field on an array takes one entry per element
		staff.newDocument("z").set("lastName", "Zed").set("active", true).set("skills", new JsonArray(Arrays.asList("java","sql"))).save();
		staff.newDocument("y").set("lastName", "Yu").set("active", false).save();
		staff.newDocument("x").set("lastName", "Xi").save();
		staff.newDocument("w").set("lastName", "Doe").set("firstName", "Wes").save();
		// The Zed entry's index field skills reads back as the list java, sql.
		assertEquals(List.of("java","sql"), staff.getIndex("byName").openCursor().key("Zed").findOne().getQueryFieldValue("skills"));
		// A boolean key reads back as it was written
		assertEquals(Boolean.TRUE, staff.getIndex("byActive").openCursor().key(true).findOne().getKey());
		// _id sorts the entries in their creation order; the documents found are the stored ones
		List<String> names = new ArrayList<String>();
		staff.getIndex("byName").openCursor().orderBy("_id").findDocuments(d -> names.add(d.getString("lastName")));
		// "_id d" reverses the creation order, so the second pass lists the names backwards.
		staff.getIndex("byName").openCursor().orderBy("_id d").findDocuments(d -> names.add(d.getString("lastName")));
		assertEquals(List.of("Zed","Yu","Xi","Doe","Doe","Xi","Yu","Zed"), names);
		// key Doe finds w's entry, and findOneDocument loads the stored document, so firstName,
		// which the index does not hold, is there.
		assertEquals("Wes", staff.getIndex("byName").openCursor().key("Doe").findOneDocument().getString("firstName"));
	}

	@Test @Order(10)
	void redeployResetAndUndeploy() throws Exception {
		// The session that uses the database deploys its next version, and sees it
		session.getDatabase(DB);
		// The next version is made by string replacement on the same definition: version 1 becomes
		// 2 and a tasks store is added after items.
		session.deployDatabase(DB, DEFINITION.replace("'version':1", "'version':2").replace("'items':{}", "'items':{},'tasks':{}").replace('\'', '"'), 0);
		assertTrue(Arrays.asList(session.getDatabase(DB).getStoreList()).contains("tasks"));

		// resetDatabase leaves no documents, while the database itself remains until undeploy.
		session.resetDatabase(DB);
		assertEquals(0, session.getDatabase(DB).documentCount());
		session.undeployDatabase(DB);
		// After undeploy, databaseExists is false and reading the metadata throws a JsonException.
		assertFalse(server.databaseExists(DB));
		JsonException e = assertThrows(JsonException.class, () -> session.getDatabaseMetadata(DB));
		assertTrue(e.getMessage().startsWith("The database testdb does not exist"), e.getMessage());
	}
}
