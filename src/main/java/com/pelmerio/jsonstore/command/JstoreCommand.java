/*
 * Gives the console's JSON store commands a common base. The shared state is one Connection, a
 * server and session pair stored in the context attributes under ATTR_CONNECTION. ConnectCommand
 * stores it, and the helpers here fetch it, failing with a CommandException when none is stored.
 */
package com.pelmerio.jsonstore.command;

import com.pelmerio.command.Command;
import com.pelmerio.command.Context;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.Session;

import java.io.Closeable;
import java.io.IOException;

/**
 * Base class for all the commands used internally in the integrated console.
 */
public abstract class JstoreCommand extends Command {

	/**
	 * The attribute key under which every command reads and writes the current connection.
	 */
	public static final String ATTR_CONNECTION = "jstore:connection";
	
	/**
	 * Pairs the server with the session opened on it, so both can be closed together.
	 */
	public static class Connection implements Closeable {
		private LocalJsonDBServer server;
		private Session session;
		
		public Connection(LocalJsonDBServer server, Session session) {
			this.server = server;
			this.session = session;
		}
		
		public LocalJsonDBServer getServer() {
			return server;
		}
		public Session getSession() {
			return session;
		}
		
		@Override
		public void close() throws IOException {
			// The session is closed before the server it was opened on.
			StreamUtil.close(session);
			StreamUtil.close(server);
		}
	}

	public JstoreCommand(String name, String description, String help) {
		super(name, description, help);
	}

	public Connection getConnection(Context ctx) throws CommandException {
		Connection c = (Connection)ctx.getAttributes().get(ATTR_CONNECTION);
		// Commands that need a database fail here with a plain message when connect has not been
		// run.
		if(c==null) {
			throw new CommandException(null, "The command shell is not connected to a database");
		}
		return c;
	}
	
	public LocalJsonDBServer getServer(Context ctx) throws CommandException {
		return getConnection(ctx).getServer();
	}

	public Session getSession(Context ctx) throws CommandException {
		return getConnection(ctx).getSession();
	}

}
