/*
 * Builds a SQLite file in a temporary folder holding databases crm and crm2, and writes a beans
 * file naming it as bean "test". Each test then feeds typed lines to JstoreConsole and checks the
 * printed text. All tests share one static Context, whose attributes keep the connection made in
 * the first test. The order annotations matter because later tests rely on state left by earlier
 * ones: notes is emptied in test 5 before the counts and exports of test 6.
 */
package com.pelmerio.jsonstore.command;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.command.Context;
import com.pelmerio.commons.util.io.content.ByteArrayContent;
import com.pelmerio.config.jsonstore.JsonDbSqlite;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.sql.impl.full.DocumentImpl;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;
import com.pelmerio.jsonstore.sql.impl.full.SessionImpl;
import com.pelmerio.jsonstore.sql.impl.full.StoreImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The console commands as JstoreConsole runs typed lines, on a SQLite file named by a bean
 * settings file: one test a command group.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class JstoreCommandTest {

	/**
	 * Single quotes are swapped for double quotes before deploying. The people store gets the
	 * index byName keyed on lastName, and notes gets no index.
	 */
	static final String DEFINITION = "{'label':'CRM','version':1,'stores':{'people':{'indexes':{'byName':{'keys':['lastName']}}},'notes':{}}}";

	@TempDir
	static Path dir;
	/**
	 * The console keeps its connection in this context's attributes under `ATTR_CONNECTION`, so it
	 * carries over from one test to the next.
	 */
	static Context context = new Context();

	@BeforeAll
	static void setUp() throws Exception {
		// Declares bean "test" with its class and its SQLite file. Backslashes become forward
		// slashes so that a Windows path survives the properties file's escape rules.
		Path beans = dir.resolve("beans.properties");
		Files.writeString(beans, "pelmerio/jsondb/test.class=com.pelmerio.config.jsonstore.JsonDbSqlite\n"
				+ "pelmerio/jsondb/test.file="+dir.resolve("store.db").toString().replace("\\", "/")+"\n");
		// Points the bean lookup at this file, so that "connect test" can find the bean.
		System.setProperty("pelmerio.beans", beans.toString());

		// crm with 4 people (one with an attachment) and 2 notes, crm2 an empty copy
		JsonDbSqlite bean = new JsonDbSqlite();
		bean.setFile(dir.resolve("store.db").toString());
		// The data is written with a server opened directly on the same file, before any console
		// connection exists.
		LocalFullJsonDBServerImpl server = new LocalFullJsonDBServerImpl(bean.createSqlContext());
		SessionImpl s = server.createSystemSession(null);
		s.deployDatabase("crm", DEFINITION.replace('\'', '"'), 0);
		s.deployDatabase("crm2", DEFINITION.replace('\'', '"'), 0);
		StoreImpl people = s.getDatabase("crm").getStore("people");
		String[][] rows = {{"doe","John","Doe","42"},{"smith","Ann","Smith","35"},{"brown","Bob","Brown","51"},{"white","Eve","White","28"}};
		// Each row gives the unid, first name, last name and age. The age is parsed to an int so
		// that it is stored as a JSON number and orders numerically.
		for(String[] r: rows) {
			people.newDocument(r[0]).set("firstName", r[1]).set("lastName", r[2]).set("age", Integer.parseInt(r[3])).save();
		}
		// Reloading doe and saving it again with an attachment is why the meta check in documents
		// expects Seq Id=2.
		DocumentImpl doe = people.loadDocument("doe");
		doe.createAttachment("hello.txt", new ByteArrayContent("Hello".getBytes(StandardCharsets.UTF_8), "text/plain"));
		doe.save();
		StoreImpl notes = s.getDatabase("crm").getStore("notes");
		notes.newDocument("n1").set("text", "one").save();
		notes.newDocument("n2").set("text", "two").save();
		// Session and server are closed so the console's own connection is the only one open on
		// the file.
		s.close();
		server.close();
	}

	@AfterAll
	static void tearDown() throws Exception {
		// The attribute is absent when no connect ever succeeded.
		Object c = context.getAttributes().get(JstoreCommand.ATTR_CONNECTION);
		if(c!=null) {
			((JstoreCommand.Connection)c).close();
		}
	}

	/** Runs typed lines as the console does, and returns what they print. */
	static String run(String lines) throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		JstoreConsole.run(context, new BufferedReader(new StringReader(lines)), pw);
		pw.flush();
		// Carriage returns are dropped so the expected strings can use \n on any platform.
		return sw.toString().replace("\r", "");
	}

	@Test @Order(1)
	void connect() throws Exception {
		assertTrue(run("count-database -database crm").contains("not connected"));
		assertTrue(run("connect").contains("not currently connected"));
		// With -user the session runs as that user; a later connect without -user runs as the
		// system user.
		assertTrue(run("connect test -user alice").contains("User alice"));
		String out = run("connect test");
		assertTrue(out.contains("Connected to") && out.contains("User _SystemUser_"), out);
		assertTrue(run("connect missing").startsWith("Error: Cannot find a managed bean"));
		// Connects again so the tests after this one start from a working connection to test,
		// whatever the failed connect left.
		run("connect test");
	}

	@Test @Order(2)
	void lists() throws Exception {
		// The listing order of the two databases is not fixed, so a crm2-first answer is rewritten
		// to crm-first.
		assertEquals("crm\ncrm2\n", run("list-databases crm*").replace("crm2\ncrm\n", "crm\ncrm2\n"));
		assertEquals("crm2\n", run("list-databases *2"));
		assertEquals("people\n", run("list-stores p* -database crm"));
		assertEquals("byName\n", run("list-indexes by* -database crm -store people"));
		assertEquals("\n", run("list-instances -database crm"));
		assertEquals("Error: Missing database argument\n", run("list-stores"));
		// By age the order is white 28, smith 35, doe 42, brown 51. Skipping 1 and taking 2 leaves
		// smith and doe, each printed as store, unid and the chosen fields.
		assertEquals("people, smith, Ann, 35\npeople, doe, John, 42\n2 document(s) processed\n",
				run("list-documents -database crm -store people -orderby age -fields firstName,age -skip 1 -limit 2"));
		// Age above 40 keeps doe (42) and brown (51). Ordered by lastName, Brown comes before Doe.
		assertEquals("people, brown, Brown\npeople, doe, Doe\n2 document(s) processed\n",
				run("list-documents -database crm -store people -query {\"age\":{\"$gt\":40}} -orderby lastName -fields lastName"));
		// With -fields * the whole JSON is printed, so the "text" key shows up.
		assertTrue(run("list-documents -database crm -store notes -fields *").contains("\"text\""));
	}

	@Test @Order(3)
	void documents() throws Exception {
		assertEquals("{\"firstName\":\"John\",\"lastName\":\"Doe\",\"age\":42}\n", run("load-document -database crm -store people doe"));
		String meta = run("load-document-meta -database crm -store people doe");
		// Meta is printed as one Name=value line per item.
		assertTrue(meta.startsWith("Unid=doe\n") && meta.contains("Creation User=_SystemUser_") && meta.contains("Seq Id=2"), meta);
		assertTrue(run("load-document -database crm -store people nobody").startsWith("Error: Error while loading the document"));
	}

	@Test @Order(4)
	void jsql() throws Exception {
		assertEquals("[{\"name\":\"Bob\"},{\"name\":\"John\"}]",
				run("jsql -database crm SELECT $.firstName AS name FROM people WHERE $.age > 40 ORDER BY $.firstName").replaceAll("\\s", ""));
		assertEquals("Error: Missing JSQL SELECT trequest\n", run("jsql -database crm"));
		Session s = ((JstoreCommand.Connection)context.getAttributes().get(JstoreCommand.ATTR_CONNECTION)).getSession();
		// The database is deployed through the console's own session. Two documents are written:
		// one in the default instance and one in instance i1.
		s.deployDatabase("ti", "{\"version\":1,\"stores\":{\"st\":{}}}", 0);
		s.getDatabase("ti").getStore("st").newDocument().set("k", "default").save();
		s.getDatabase("ti", "i1").getStore("st").newDocument().set("k", "i1").save();
		String out = run("jsql -database ti -instance i1 SELECT $.k AS k FROM st");
		// The drop runs before the assertion, so a failing check still leaves no ti database
		// behind.
		run("drop-database ti");
		assertEquals("[{\"k\":\"i1\"}]", out.replaceAll("\\s", ""));
	}

	@Test @Order(5)
	void stores() throws Exception {
		assertTrue(run("print-store-meta -database crm -store people").contains("\"byName\""));
		assertEquals("2\n", run("count-store -database crm -store notes"));
		assertEquals("4 documents exported\n", run("export-store -database crm -store people "+dir.resolve("people.zip")));
		assertEquals("Error: Missing store argument\n", run("count-store -database crm"));
		// Notes had two documents, n1 and n2. Emptying it here is why count-database in the next
		// test gives 4, the people only.
		assertEquals("2 documents deleted\n", run("delete-store -database crm -store notes"));
		assertEquals("0\n", run("count-store -database crm -store notes"));
	}

	/** The meta data of a document that an import keeps: dates, users, replica and sequence ids. */
	static String savedMeta(String db, String unid) throws Exception {
		// Keeps only the meta lines an import carries over. It joins them as a list string so two
		// documents can be compared with one assertEquals.
		return run("load-document-meta -database "+db+" -store people "+unid).lines().filter(l -> l.matches("(Creation|Last Mod|Replica|Seq).*")).toList().toString();
	}

	@Test @Order(6)
	void databases() throws Exception {
		assertTrue(run("print-database-meta -database crm").contains("\"label\": \"CRM\""));
		assertTrue(run("print-database-meta version -database crm").startsWith("Version: 1\n"));
		assertEquals("4\n", run("count-database -database crm"));
		assertEquals("Error: Missing database argument\n", run("count-database"));
		String zip = dir.resolve("crm").toString();
		// Exports every document of crm (4 people, 0 notes) into one file. That file is then
		// imported into crm2, which was deployed empty.
		assertEquals("4 documents exported\n", run("export-database -database crm -all "+zip));
		assertEquals("4 documents imported\n", run("import-database -database crm2 "+zip));
		assertEquals("{\"firstName\":\"Ann\",\"lastName\":\"Smith\",\"age\":35}\n", run("load-document -database crm2 -store people smith"));
		// smith without an attachment, doe with one
		assertEquals(savedMeta("crm", "smith"), savedMeta("crm2", "smith"));
		assertEquals(savedMeta("crm", "doe"), savedMeta("crm2", "doe"));
		// The -erase delete empties crm2 before it is dropped. After the drop, list-databases
		// shows crm alone.
		assertEquals("4 documents deleted\n", run("delete-database -database crm2 -erase"));
		assertEquals("0\n", run("count-database -database crm2"));
		assertEquals("Database crm2 successfully dropped\n", run("drop-database crm2"));
		assertEquals("crm\n", run("list-databases"));
	}
}
