package com.pelmerio.jsonstore.replication;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.commons.util.AbstractException;
import com.pelmerio.config.jsonstore.JsonDbSqlite;
import com.pelmerio.jsonstore.extensions.ReplicationEvents;
import com.pelmerio.jsonstore.impl.AbstractExtensionRegistry;
import com.pelmerio.jsonstore.replication.conflicts.LastWinsHandler;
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

import java.nio.file.Path;

/**
 * Local replication between two SQLite databases deployed from the same definition: A is the
 * source, B the local target (pull copies A into B, push copies B into A).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LocalReplicationTest {

	static final String DB = "repdb";
	/**
	 * replicationEnabled is set on the database that both sides deploy.
	 */
	static final String DEFINITION = "{\"label\":\"Rep\",\"version\":1,\"replicationEnabled\":true,\"stores\":{\"people\":{}}}";

	@TempDir
	static Path dir;
	static LocalFullJsonDBServerImpl serverA, serverB;
	static SessionImpl a, b;

	/** A server on a new SQLite file, the database deployed, conflicts left to LastWinsHandler. */
	static LocalFullJsonDBServerImpl open(Path file) throws Exception {
		JsonDbSqlite bean = new JsonDbSqlite();
		bean.setFile(file.toString());
		LocalFullJsonDBServerImpl server = new LocalFullJsonDBServerImpl(bean.createSqlContext());
		// Every store of the database resolves conflicts with LastWinsHandler.
		server.setExtensionRegistry(new AbstractExtensionRegistry() {
			@Override
			public ReplicationEvents getSynchronizationEvents(String db, String store) {
				return new LastWinsHandler();
			}
		});
		SessionImpl s = server.createSystemSession(null);
		try {
			// Deploys in a session of its own. Only the server stays open.
			s.deployDatabase(DB, DEFINITION, 0);
		} finally {
			s.close();
		}
		return server;
	}

	@BeforeAll
	static void setUp() throws Exception {
		serverA = open(dir.resolve("a.db"));
		serverB = open(dir.resolve("b.db"));
		a = serverA.createSystemSession(null);
		b = serverB.createSystemSession(null);
	}

	@AfterAll
	static void tearDown() throws Exception {
		a.close();
		b.close();
		serverA.close();
		serverB.close();
	}

	static StoreImpl people(SessionImpl s) throws Exception {
		return s.getDatabase(DB).getStore("people");
	}

	static ReplicationResult pull() throws Exception {
		// Each call builds a new replicator. Replication dates must therefore persist in the
		// databases between calls.
		return new ReplicatorLocal(b.getDatabase(DB), a.getDatabase(DB)).pull(new ReplicationOptions());
	}

	static ReplicationResult push() throws Exception {
		return new ReplicatorLocal(b.getDatabase(DB), a.getDatabase(DB)).push(new ReplicationOptions());
	}

	/** Lets the clock move on, so that changes and replication dates fall in distinct milliseconds. */
	static void tick() throws InterruptedException {
		Thread.sleep(20);
	}

	/**
	 * The tests run in order on shared databases and rely on documents left by earlier ones (p1,
	 * p3, p4).
	 */
	@Test @Order(1)
	void pullCreatesUpdatesDeletes() throws Exception {
		for(String id: new String[]{"p1","p2","p3"}) {
			people(a).newDocument(id).set("name", id).save();
		}
		tick();
		ReplicationResult r = pull();
		assertEquals(3, r.getCreated(), r.toString());
		assertEquals("p2", people(b).loadDocument("p2").getString("name"));
		tick();
		// An immediate second pull finds no change, so nothing replicated is seen as new again.
		assertEquals(0, pull().getChangeCount());

		people(a).loadDocument("p1").set("name", "p1-changed").save();
		people(a).deleteDocument("p2");
		tick();
		r = pull();
		assertEquals(1, r.getUpdated(), r.toString());
		assertEquals(1, r.getDeleted(), r.toString());
		assertEquals("p1-changed", people(b).loadDocument("p1").getString("name"));
		assertFalse(people(b).documentExists("p2"));
		tick();
		assertEquals(0, pull().getChangeCount());
	}

	@Test @Order(2)
	void pushCreatesAndUpdates() throws Exception {
		people(b).newDocument("p4").set("name", "p4").save();
		people(b).loadDocument("p3").set("name", "p3-changed").save();
		tick();
		ReplicationResult r = push();
		assertEquals(1, r.getCreated(), r.toString());
		assertEquals(1, r.getUpdated(), r.toString());
		assertEquals("p4", people(a).loadDocument("p4").getString("name"));
		assertEquals("p3-changed", people(a).loadDocument("p3").getString("name"));
		tick();
		// What the push wrote to A must not come back to B on the next pull.
		assertEquals(0, push().getChangeCount());
		assertEquals(0, pull().getChangeCount());
	}

	@Test @Order(3)
	void conflictLastWins() throws Exception {
		// Changed in both databases, B first: A holds the last change, which wins on both sides
		people(b).loadDocument("p1").set("name", "from-b").save();
		tick();
		people(a).loadDocument("p1").set("name", "from-a").save();
		tick();
		ReplicationResult r = pull();
		assertEquals(1, r.getConflicts(), r.toString());
		assertEquals("from-a", people(b).loadDocument("p1").getString("name"));
		tick();
		// After the pull settled the conflict, the push has nothing left to send.
		assertEquals(0, push().getChangeCount());
		assertEquals("from-a", people(a).loadDocument("p1").getString("name"));

		// The other way round: B's change is the last one, so the pull leaves B alone and the push
		// carries B's version to A
		people(a).loadDocument("p3").set("name", "from-a").save();
		tick();
		people(b).loadDocument("p3").set("name", "from-b").save();
		tick();
		r = pull();
		assertEquals(1, r.getConflicts(), r.toString());
		// The conflict is counted, but B keeps its newer version, so no change is made.
		assertEquals(0, r.getChangeCount(), r.toString());
		assertEquals("from-b", people(b).loadDocument("p3").getString("name"));
		r = push();
		assertEquals(1, r.getConflicts(), r.toString());
		assertEquals("from-b", people(a).loadDocument("p3").getString("name"));
		tick();
		assertEquals(0, pull().getChangeCount());
		assertEquals(0, push().getChangeCount());
	}

	@Test @Order(4)
	void conflictWithDeletedTarget() throws Exception {
		// A deletes p4, then B changes it: the pull keeps B's version, the push carries it to A
		people(a).deleteDocument("p4");
		tick();
		people(b).loadDocument("p4").set("name", "p4-from-b").save();
		tick();
		pull();
		assertEquals("p4-from-b", people(b).loadDocument("p4").getString("name"));
		ReplicationResult r = push();
		// The push meets A's deletion of p4 as a conflict. B's later change wins and recreates it
		// in A.
		assertEquals(1, r.getConflicts(), r.toString());
		assertEquals("p4-from-b", people(a).loadDocument("p4").getString("name"));
		tick();
		assertEquals(0, push().getChangeCount());
		assertEquals(0, pull().getChangeCount());
	}

	@Test @Order(5)
	void userEntryNoopCounted() throws Exception {
		// Taken before any change, so the pull from this date revisits entries the previous pull
		// already applied.
		long start = System.currentTimeMillis();
		people(a).newDocument("d1").set("name", "d1").save();
		people(a).share("d1", true, "alice");
		people(a).rate("d1", 4, "alice");
		tick();
		pull();
		ReplicationOptions options = new ReplicationOptions();
		options.setStartDate(start);
		ReplicationResult r = new ReplicatorLocal(b.getDatabase(DB), a.getDatabase(DB)).pull(options);
		// Processed, no-op, user processed, user no-op in one string, so a failure shows all four.
		// The document and alice's share and rating are already in B, so each count is 1.
		assertEquals("1 1 1 1", r.getProcessed()+" "+r.getNoop()+" "+r.getUserProcessed()+" "+r.getUserNoop(), r.toString());
	}

	@Test @Order(6)
	void missingSourceDatabaseFails() throws Exception {
		Exception ex = assertThrows(Exception.class, () -> new ReplicatorLocal(b.getDatabase(DB), a.getDatabase("nosuchdb")).pull(new ReplicationOptions()));
		String msg = AbstractException.getStackedMessages(ex);
		assertTrue(msg.contains("nosuchdb") && msg.contains("does not exist"), msg);
	}

	@Test @Order(7)
	void failedEntryRetriedByNextPull() throws Exception {
		// A gets a store that B lacks: the pull of its document fails, and must not record a
		// replication date past it, so the pull after B gets the store brings it
		String twoStores = "{\"label\":\"Rep\",\"version\":2,\"replicationEnabled\":true,\"stores\":{\"people\":{},\"other\":{}}}";
		a.deployDatabase(DB, twoStores, 0);
		tick();
		a.getDatabase(DB).getStore("other").newDocument("o1").set("name", "o1").save();
		tick();
		people(a).newDocument("p5").set("name", "p5").save();
		tick();
		// B lacks store "other", so pulling o1 fails.
		assertThrows(Exception.class, () -> pull());
		b.deployDatabase(DB, twoStores, 0);
		tick();
		// The retried pull must bring o1 and also p5, which was saved after o1.
		pull();
		assertTrue(b.getDatabase(DB).getStore("other").documentExists("o1"));
		assertTrue(people(b).documentExists("p5"));
	}
}
