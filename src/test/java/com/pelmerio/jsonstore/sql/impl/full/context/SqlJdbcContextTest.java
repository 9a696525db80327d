/*
 * Runs a JSON document store end to end on a SQLite file reached through JDBC, then checks that
 * the context's edition check rejects the DB2 and SQL Server drivers. A context is built from a
 * driver and a connector, and its check is called. A server and a system session are opened on it.
 * A database is deployed, and documents are saved and then read back by id, by index, by query and
 * by count.
 */
package com.pelmerio.jsonstore.sql.impl.full.context;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.jdbc.connector.JdbcConnector;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.sql.impl.full.DatabaseImpl;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;
import com.pelmerio.jsonstore.sql.impl.full.SessionImpl;
import com.pelmerio.jsonstore.sql.impl.full.StoreImpl;
import com.pelmerio.rdbc.sqlite.SQLite;
import com.pelmerio.sql.drivers.db2.DB2Driver;
import com.pelmerio.sql.drivers.sqlite.SQLiteDriver;
import com.pelmerio.sql.drivers.sqlserver.SqlServerDriver;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/**
 * The store on SQLite reached through JDBC, and the community edition check of the context.
 */
public class SqlJdbcContextTest {

	@TempDir
	Path dir;

	@Test
	void storeThroughJdbcAndEditionCheck() throws Exception {
		String url = "jdbc:sqlite:"+dir.resolve("jdbc.db");
		// The SQLite driver takes the version that SQLite.get().findCurrentVersion() reports, and
		// the connector gets no user or password.
		SqlJdbcContext context = SqlJdbcContext.create(new SQLiteDriver(SQLite.get().findCurrentVersion()), new JdbcConnector(url, null, null), "");
		// Passes for the SQLite driver; the same call throws for the drivers tested below.
		context.checkAllowed();

		LocalFullJsonDBServerImpl server = new LocalFullJsonDBServerImpl(context);
		SessionImpl session = server.createSystemSession(null);
		try {
			// Deploys a database with one store, people, and an index byName keyed on lastName;
			// loadDocumentByIndex below relies on that index.
			session.deployDatabase("db", "{\"label\":\"Jdbc\",\"version\":1,\"stores\":{\"people\":{\"indexes\":{\"byName\":{\"keys\":[\"lastName\"]}}}}}", 0);
			assertTrue(server.databaseExists("db"));
			DatabaseImpl db = session.getDatabase("db");
			StoreImpl people = db.getStore("people");
			for(int i=1; i<=3; i++) {
				// Saves p1 to p3 with lastName Doe1 to Doe3 and age 10, 20 and 30.
				people.newDocument("p"+i).set("lastName", "Doe"+i).set("age", i*10).save();
			}
			assertEquals("Doe2", people.loadDocument("p2").getString("lastName"));
			assertEquals("p3", people.loadDocumentByIndex("byName", "Doe3").getUnid());
			// Only p2 (20) and p3 (30) have an age above 10, so the count is 2.
			assertEquals(2, people.openCursor().query("{\"age\":{\"$gt\":10}}").count());
			assertEquals(3, people.documentCount());
		} finally {
			session.close();
			server.close();
		}

		// Both contexts reuse the SQLite URL; the check must still reject them.
		for(SqlJdbcContext c: new SqlJdbcContext[] {
				SqlJdbcContext.create(new DB2Driver(), new JdbcConnector(url, null, null), ""),
				SqlJdbcContext.create(new SqlServerDriver(), new JdbcConnector(url, null, null), "")}) {
			JsonDBException ex = assertThrows(JsonDBException.class, c::checkAllowed);
			assertTrue(ex.getMessage().contains("not allowed with the community edition"), ex.getMessage());
			// The message has to name the driver class of the rejected context.
			assertTrue(ex.getMessage().contains(c.getDbDriver().getDriverClass()), ex.getMessage());
		}
	}
}
