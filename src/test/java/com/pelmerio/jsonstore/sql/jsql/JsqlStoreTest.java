/*
 * Runs JSQL queries through a session's JSQL cursor against a SQLite-backed JSON store kept in a
 * temporary directory. Each test points a SQLite bean at a file, builds a local server and a
 * system session from it, deploys database "db" with its stores, and saves documents. It then runs
 * queries through jsql and compares the columns that column pulls out of the result rows. The
 * session and then the server are closed in finally, whether or not an assertion fails.
 */
package com.pelmerio.jsonstore.sql.jsql;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.config.jsonstore.JsonDbSqlite;
import com.pelmerio.jsonstore.JsqlCursor;
import com.pelmerio.jsonstore.LocalJSqlCursor;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;
import com.pelmerio.jsonstore.sql.impl.full.SessionImpl;
import com.pelmerio.jsonstore.sql.impl.full.StoreImpl;
import com.pelmerio.jsonstore.sql.jsql.local.NativeSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.parser.ParseException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * JSQL through Session.openJsqlCursor on a SQLite store.
 */
public class JsqlStoreTest {

	/**
	 * JUnit fills this field with a fresh temporary directory, which holds the SQLite file the
	 * test creates.
	 */
	@TempDir
	Path dir;

	@Test
	void jsqlOnSqlite() throws Exception {
		JsonDbSqlite bean = new JsonDbSqlite();
		bean.setFile(dir.resolve("jsql.db").toString());
		LocalFullJsonDBServerImpl server = new LocalFullJsonDBServerImpl(bean.createSqlContext());
		SessionImpl session = server.createSystemSession(null);
		try {
			session.deployDatabase("db", "{\"label\":\"Jsql\",\"version\":1,\"stores\":{\"contacts\":{},\"cities\":{}}}", 0);
			StoreImpl contacts = session.getDatabase("db").getStore("contacts");
			// Dan is saved before Alice, so the ORDER BY in the first query has to reorder the
			// rows. Each person's name also serves as the document id.
			String[][] people = {{"Dan","Paris"},{"Alice","Paris"},{"Bob","Lyon"},{"Carl","Rome"}};
			for(String[] p: people) {
				contacts.newDocument(p[0]).set("name", p[0]).set("city", p[1]).save();
			}
			StoreImpl cities = session.getDatabase("db").getStore("cities");
			cities.newDocument("paris").set("name", "Paris").set("country", "France").save();
			cities.newDocument("rome").set("name", "Rome").set("country", "Italy").save();

			JsonArray rows = jsql(session, "SELECT $.name AS name FROM contacts c WHERE c.$.city = 'Paris' ORDER BY $.name").findJson();
			assertEquals(Arrays.asList("Alice","Dan"), column(rows, "name"));

			rows = jsql(session, "SELECT $.name AS name FROM contacts c WHERE c.$.city = :city").param("city", "Lyon").findJson();
			assertEquals(Arrays.asList("Bob"), column(rows, "name"));

			// Bob's city, Lyon, has no document in cities, so the inner join drops him and leaves
			// three rows.
			rows = jsql(session, "SELECT c.$.name AS name, t.$.country AS country FROM contacts c JOIN cities t ON c.$.city = t.$.name ORDER BY c.$.name").findJson();
			assertEquals(Arrays.asList("Alice","Carl","Dan"), column(rows, "name"));
			assertEquals(Arrays.asList("France","Italy","France"), column(rows, "country"));

			rows = jsql(session, "SELECT $.city AS city, COUNT(*) AS n FROM contacts GROUP BY $.city ORDER BY $.city").findJson();
			assertEquals(Arrays.asList("Lyon","Paris","Rome"), column(rows, "city"));
			// The counts come back as JSON numbers; column turns them into ints so they match the
			// Integer literals.
			assertEquals(Arrays.asList(1,2,1), column(rows, "n"));

			// User WITH items: named, with a column list, read in FROM; RECURSIVE beside a store's rows
			rows = jsql(session, "WITH p(n, c) AS (SELECT $.name, $.city FROM contacts) SELECT n FROM p WHERE c = 'Paris' ORDER BY n").findJson();
			assertEquals(Arrays.asList("Alice","Dan"), column(rows, "n"));
			// The recursive item yields 1, then 2, and stops once x<2 fails. Only Carl lives in
			// Rome, so the join keeps each x exactly once.
			rows = jsql(session, "WITH RECURSIVE k(x) AS (SELECT 1 UNION ALL SELECT x+1 FROM k WHERE x<2) SELECT x FROM k JOIN contacts c ON c.$.city = 'Rome' ORDER BY x").findJson();
			assertEquals(Arrays.asList(1,2), column(rows, "x"));

			// A native query on a store's rows of every instance
			String nativeSql = NativeSqlBuilder.withStore(contacts).skipInstances().addTable("T").build("SELECT DOCID FROM T");
			// nativeQuery is reached through a cast to LocalJSqlCursor. The built SQL reads the
			// rows of every instance, which gives all four contacts.
			assertEquals(4, ((LocalJSqlCursor)session.openJsqlCursor().database("db")).nativeQuery(nativeSql).findJson().size());

			// The store name after FROM is missing. The parse failure comes back as a
			// JsonException whose cause is the ParseException, and that cause's message names the
			// WHERE token.
			JsonException ex = assertThrows(JsonException.class, () -> jsql(session, "SELECT $.name FROM WHERE").findJson());
			assertTrue(ex.getCause() instanceof ParseException, String.valueOf(ex.getCause()));
			assertTrue(ex.getCause().getMessage().contains("WHERE"), ex.getCause().getMessage());
		} finally {
			session.close();
			server.close();
		}
	}

	@Test
	void datesNullsHavingUnionAndFilteredFind() throws Exception {
		JsonDbSqlite bean = new JsonDbSqlite();
		bean.setFile(dir.resolve("people.db").toString());
		LocalFullJsonDBServerImpl server = new LocalFullJsonDBServerImpl(bean.createSqlContext());
		SessionImpl session = server.createSystemSession(null);
		try {
			session.deployDatabase("db", "{\"version\":1,\"stores\":{\"people\":{}}}", 0);
			StoreImpl people = session.getDatabase("db").getStore("people");
			people.newDocument().set("lastName","Doe").set("age",40).set("city","Paris").set("birth","2001-05-01").save();
			people.newDocument().set("lastName","Smith").set("age",20).set("city","Lyon").set("birth","2001-01-15").save();
			people.newDocument().set("lastName","Brown").set("age",50).set("city","Nice").set("birth","1999-12-31").save();
			// Adams has no age and no birth, and Evans has no birth. The queries below use them to
			// test null handling and date filtering.
			people.newDocument().set("lastName","Adams").set("city","Nice").save();
			people.newDocument().set("lastName","Evans").set("age",30).set("city","Paris").save();

			// Birth is cast to date for the filter, the output and the sort. Brown's 1999 date is
			// filtered out and the rows with no birth are dropped, leaving Smith (January) before
			// Doe (May).
			JsonArray rows = jsql(session, "SELECT $.lastName AS n, $.birth::date AS b FROM people WHERE $.birth::date >= '2000-01-01' ORDER BY $.birth::date").findJson();
			assertEquals(Arrays.asList("Smith","Doe"), column(rows, "n"));
			assertEquals(Arrays.asList("2001-01-15","2001-05-01"), column(rows, "b"));
			rows = jsql(session, "SELECT $.lastName AS n FROM people WHERE $.age IS NOT NULL ORDER BY n").findJson();
			assertEquals(Arrays.asList("Brown","Doe","Evans","Smith"), column(rows, "n"));
			// With no GROUP BY, the whole table forms one group of five. HAVING COUNT(*) > 10
			// removes that group, so no row comes back.
			assertEquals(0, jsql(session, "SELECT COUNT(*) AS n FROM people HAVING COUNT(*) > 10").findJson().size());
			// The first branch gives Smith (20) and the second gives Brown (50). Sorting by name
			// descending and keeping one row leaves Smith.
			rows = jsql(session, "SELECT $.lastName AS name FROM people WHERE $.age<30 UNION SELECT $.lastName AS name FROM people WHERE $.age>45 ORDER BY name DESC LIMIT 1").findJson();
			assertEquals(Arrays.asList("Smith"), column(rows, "name"));

			// find: skip and limit count the rows the filter keeps; it returns the rows handed
			String byName = "SELECT $.lastName AS n, $.city AS city FROM people ORDER BY n";
			List<Object> handed = new ArrayList<Object>();
			// The filter keeps only the Paris rows, Doe and Evans in name order. Range (0,2) hands
			// both to the callback, and find returns 2.
			assertEquals(2, jsql(session, byName).filter("{\"city\":\"Paris\"}").range(0,2).find(e -> handed.add(e.getObject().get("n"))));
			// Range (1,2) skips the first kept row, Doe, so only Evans is handed and find returns
			// 1.
			assertEquals(1, jsql(session, byName).filter("{\"city\":\"Paris\"}").range(1,2).find(e -> handed.add(e.getObject().get("n"))));
			assertEquals(Arrays.asList("Doe","Evans","Evans"), handed);
			// No one is older than 99, so find reports zero rows.
			assertEquals(0, jsql(session, "SELECT $.lastName AS n FROM people WHERE $.age > 99").find(e -> true));
		} finally {
			session.close();
			server.close();
		}
	}

	/**
	 * Opens a new cursor bound to database "db" on each call, so no query's settings carry over to
	 * the next.
	 */
	private static JsqlCursor jsql(SessionImpl session, String query) throws JsonException {
		return session.openJsqlCursor().database("db").query(query);
	}

	private static List<Object> column(JsonArray rows, String name) {
		List<Object> l = new ArrayList<Object>();
		for(Object r: rows) {
			Object v = ((JsonObject)r).get(name);
			// Numbers are narrowed to int so that values read back in any Number type equal
			// Integer literals. Other values are added unchanged.
			l.add(v instanceof Number ? (Object)((Number)v).intValue() : v);
		}
		return l;
	}
}
