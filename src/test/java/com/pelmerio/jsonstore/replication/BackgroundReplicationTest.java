/*
 * Checks that a BackgroundReplication running one BackgroundInstanceReplicationTask pulls a
 * document saved in database A into database B, and does so exactly once. The anonymous
 * BackgroundReplication builds a context that opens a system session on each server. That context
 * hands out a ReplicatorLocal with B's database as the local side and A's as the remote side, adds
 * each ReplicationChanges to a blocking queue, and closes both sessions on close. The task's
 * scheduler returns the current date on its first call and null on later calls. The test reads the
 * queue with timeouts to see one run and no second.
 */
package com.pelmerio.jsonstore.replication;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.replication.background.BackgroundInstanceReplicationTask;
import com.pelmerio.jsonstore.replication.background.BackgroundReplication;
import com.pelmerio.jsonstore.replication.background.BackgroundReplicationTask;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;
import com.pelmerio.jsonstore.sql.impl.full.SessionImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A background replication task between two local SQLite databases, run once by the task
 * scheduler the platform hands out.
 */
public class BackgroundReplicationTest {

	@TempDir
	static Path dir;

	@Test
	void scheduledTaskReplicatesOnce() throws Exception {
		// LocalReplicationTest.open makes a server on a new SQLite file with the replication
		// database deployed; here A is the source and B the target.
		LocalFullJsonDBServerImpl serverA = LocalReplicationTest.open(dir.resolve("a.db"));
		LocalFullJsonDBServerImpl serverB = LocalReplicationTest.open(dir.resolve("b.db"));
		try {
			SessionImpl a = serverA.createSystemSession(null);
			try {
				// The one document the run must bring over, saved and its session closed before
				// the background replication starts.
				a.getDatabase(LocalReplicationTest.DB).getStore("people").newDocument("bg1").set("name", "bg").save();
			} finally {
				a.close();
			}

			// Filled through notifyReplicationChanges from the replication side and read here with
			// poll, so the test thread waits on it instead of sleeping.
			BlockingQueue<ReplicationChanges> runs = new LinkedBlockingQueue<ReplicationChanges>();
			BackgroundReplication bg = new BackgroundReplication() {
				@Override
				public BackgroundReplicationTask.Context createContext() throws JsonException {
					SessionImpl sa = serverA.createSystemSession(null);
					SessionImpl sb = serverB.createSystemSession(null);
					return new BackgroundReplicationTask.Context() {
						@Override
						public Replicator createReplicator(String db, String instance, String remote) throws JsonException {
							// B's database is the local side and A's database, named by remote, is
							// the source, so a pull copies A into B.
							return new ReplicatorLocal(sb.getDatabase(db), sa.getDatabase(remote));
						}
						@Override
						public void notifyReplicationChanges(ReplicationChanges r) {
							runs.add(r);
						}
						@Override
						public void close() throws IOException {
							sa.close();
							sb.close();
						}
					};
				}
			};
			BackgroundInstanceReplicationTask task = new BackgroundInstanceReplicationTask();
			task.setDatabase(LocalReplicationTest.DB);
			// With push off, the run's one change is expected under getPulled.
			task.setPush(false);
			// Runs at once, then never again
			boolean[] given = new boolean[1];
			// given is a one-element array because the lambda can change a captured variable only
			// through an object; the first call returns the current date and every later call
			// returns null.
			task.setScheduler(minDate -> {
				if(given[0]) {
					return null;
				}
				given[0] = true;
				return new Date();
			});
			bg.addTask(task);
			bg.start();
			try {
				// Waits up to 20 seconds for the first run; getPulled of 1 is the document bg1.
				ReplicationChanges r = runs.poll(20, TimeUnit.SECONDS);
				assertNotNull(r, "the task did not run");
				assertEquals(1, r.getPulled());
				// A second ReplicationChanges within half a second would mean the scheduler's null
				// did not stop the task.
				assertNull(runs.poll(500, TimeUnit.MILLISECONDS), "the task ran twice");
			} finally {
				// Stopped in finally, so the background replication ends even when an assertion
				// fails, before the servers close.
				bg.stop();
			}
			SessionImpl b = serverB.createSystemSession(null);
			try {
				// Read through a new session on B after the stop, which shows that the pulled
				// document was stored in B.
				assertEquals("bg", b.getDatabase(LocalReplicationTest.DB).getStore("people").loadDocument("bg1").getString("name"));
			} finally {
				b.close();
			}
		} finally {
			serverA.close();
			serverB.close();
		}
	}
}
