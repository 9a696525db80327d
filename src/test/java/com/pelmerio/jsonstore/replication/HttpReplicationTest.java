/*
 * Replicates between a local SQLite database and the same database on a JsonStoreServer reached
 * over HTTP. start launches the server on a free port, deploys LocalReplicationTest's definition
 * on the remote side, opens the local server, and builds an HttpClient on the server's base path.
 * The static sessions remote and mine are shared by every test and closed in stop. replicator
 * builds a ReplicatorLocalDatabaseFromHttp from mine's database, the client and a remote database
 * name. The ordered tests run in @Order, so the second one pushes on top of the documents the
 * first left.
 */
package com.pelmerio.jsonstore.replication;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.AbstractException;
import com.pelmerio.config.jsonstore.JsonDbSqlite;
import com.pelmerio.jsonstore.services.JsonStoreServer;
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
 * A local SQLite database pulling from and pushing to the same database on the REST server,
 * served on a free local port.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class HttpReplicationTest {

	static final String DB = LocalReplicationTest.DB;

	@TempDir
	static Path dir;
	static JsonStoreServer server;
	static LocalFullJsonDBServerImpl local;
	static SessionImpl remote, mine;
	static HttpClient client;

	@BeforeAll
	static void start() throws Exception {
		JsonDbSqlite bean = new JsonDbSqlite();
		bean.setFile(dir.resolve("remote.db").toString());
		// Port 0 lets the server take a free port, which getPort reads back when the client URL is
		// built.
		server = JsonStoreServer.start(bean, 0);
		remote = (SessionImpl)server.getJsonDBServer().createSystemSession(null);
		// The remote database gets the same definition that LocalReplicationTest.open deploys
		// locally, so the people store exists on both sides.
		remote.deployDatabase(DB, LocalReplicationTest.DEFINITION, 0);
		local = LocalReplicationTest.open(dir.resolve("local.db"));
		mine = local.createSystemSession(null);
		client = new HttpClient("http://localhost:"+server.getPort()+JsonStoreServer.PATH);
	}

	@AfterAll
	static void stop() throws Exception {
		mine.close();
		remote.close();
		local.close();
		server.stop();
	}

	static StoreImpl people(SessionImpl s) throws Exception {
		return s.getDatabase(DB).getStore("people");
	}

	static Replicator replicator(String remoteDb) throws Exception {
		// Each call makes a new replicator; cancelledAndConcurrentPush keeps one in a variable to
		// run several pushes through it.
		return new ReplicatorLocalDatabaseFromHttp(mine.getDatabase(DB), client, remoteDb);
	}

	@Test @Order(1)
	void pullAndPush() throws Exception {
		people(remote).newDocument("r1").set("name", "r1").save();
		people(remote).newDocument("r2").set("name", "r2").save();
		// The sleeps put saves and replication dates in distinct milliseconds, as
		// LocalReplicationTest.tick does.
		Thread.sleep(20);
		ReplicationResult r = replicator(DB).pull(new ReplicationOptions());
		assertEquals(2, r.getCreated(), r.toString());
		assertEquals("r1", people(mine).loadDocument("r1").getString("name"));
		Thread.sleep(20);
		// A pull straight after the first finds no change, so the first pull covered r1 and r2.
		assertEquals(0, replicator(DB).pull(new ReplicationOptions()).getChangeCount());

		people(mine).newDocument("m1").set("name", "m1").save();
		people(mine).loadDocument("r1").set("name", "r1-changed").save();
		people(mine).deleteDocument("r2");
		Thread.sleep(20);
		// The push carries one local change of each kind: the creation of m1, the update of r1 and
		// the deletion of r2.
		r = replicator(DB).push(new ReplicationOptions());
		assertEquals(1, r.getCreated(), r.toString());
		assertEquals(1, r.getUpdated(), r.toString());
		assertEquals(1, r.getDeleted(), r.toString());
		assertEquals("m1", people(remote).loadDocument("m1").getString("name"));
		assertEquals("r1-changed", people(remote).loadDocument("r1").getString("name"));
		assertFalse(people(remote).documentExists("r2"));
		Thread.sleep(20);
		assertEquals(0, replicator(DB).push(new ReplicationOptions()).getChangeCount());
		// Neither direction has anything left, so the pushed changes do not come back as pulled
		// ones.
		assertEquals(0, replicator(DB).pull(new ReplicationOptions()).getChangeCount());
	}

	@Test @Order(2)
	void cancelledAndConcurrentPush() throws Exception {
		for(String id: new String[]{"c1","c2","c3"}) {
			people(mine).newDocument(id).set("name", id).save();
		}
		Thread.sleep(20);
		Replicator rep = replicator(DB);
		// initStateInfo is called with a new StateHolder before the first push of this replicator.
		rep.initStateInfo(new Replicator.StateHolder());
		ReplicationOptions options = new ReplicationOptions();
		options.setReplicationProgress(new TaskProgress() {
			@Override
			public boolean updateTask(int processed, Object status) {
				return true;
			}
		});
		ReplicationResult r = rep.push(options);
		assertTrue(r.isCancelled(), r.toString());
		// "late" is saved while the next push runs, after its change cursor was opened
		options.setReplicationProgress(new TaskProgress() {
			@Override
			public void notify(Object message) {
				try {
					// late is saved on the first progress message that starts with Estimating,
					// while the push is under way.
					if(String.valueOf(message).startsWith("Estimating")) {
						people(mine).newDocument("late").save();
					}
				} catch(Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		rep.push(options);
		// The push that follows the cancelled one brings c2 and c3 to the remote database.
		assertTrue(people(remote).documentExists("c2") && people(remote).documentExists("c3"));
		Thread.sleep(20);
		rep.push(new ReplicationOptions());
		// late, saved during the previous push, reaches the remote database with the next one.
		assertTrue(people(remote).documentExists("late"));
	}

	@Test
	void missingRemoteDatabaseFails() throws Exception {
		// The server has no database of that name, so the pull throws; the stacked messages of the
		// exception must name nosuchdb and say that it does not exist.
		Exception ex = assertThrows(Exception.class, () -> replicator("nosuchdb").pull(new ReplicationOptions()));
		String msg = AbstractException.getStackedMessages(ex);
		assertTrue(msg.contains("nosuchdb") && msg.contains("does not exist"), msg);
	}
}
