/*
 * Connects the console to a JSON store, or reports the current connection. Given a bean name, it
 * closes and removes any stored connection, then looks up the managed bean and builds a local
 * server from its SQL context. It opens a system session or a session for the user given with
 * -user, and stores both in a Connection under the context's connection attribute. Every run, with
 * or without a name, ends by printing the stored connection's state. initDefaultConnection stores
 * a connection whose close does nothing, so replacing it leaves the given server and session open.
 */
package com.pelmerio.jsonstore.command;

import com.pelmerio.command.Context;
import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.ServerACL;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.local.DatabaseACLFactory;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Connect the console to a database.
 */
public class ConnectCommand extends JstoreCommand {
	
	public ConnectCommand() {
		super(
			"connect",
			"Connects to a json store using a manage bean",
			"connect\n"+
			"  Prints the current connection information\n"+
			"connect bean [-user user] [-instance name]\n"+
			"  Creates a connection to the 'bean', with an optional user and instance for the session\n"
		);
	}
	
	@Override
	public void execute(Context context, PrintWriter pw, Reader r, String params) throws CommandException {
		JstoreParameters p = new JstoreParameters(context, params);
		// The first positional parameter is the bean name; without one the command only reports
		// the current connection.
		String beanName = p.getParam(0);
		if(StringUtil.isNotEmpty(beanName)) {
			// Close if a connection already exists
			Connection oldConnection = (Connection)context.getAttributes().get(ATTR_CONNECTION);
			// The old connection is removed and closed before the new one is built, so if building
			// fails the console is left with no connection at all.
			if(oldConnection!=null) {
				context.getAttributes().remove(ATTR_CONNECTION);
				StreamUtil.close(oldConnection);
			}
			
			// Both start null so the finally block can tell what was created before a failure.
			LocalJsonDBServer server = null;
			Session session = null;
			try {
				// Create a connection to the database
				server = createLocalServer(beanName);
				// Create a session
				String instance = p.getOption("instance");
				String user = p.getOption("user");
				// With no -user, or an empty one, a system session is opened; otherwise the name
				// is wrapped in a UserImpl for a user session.
				if(StringUtil.isEmpty(user)) {
					session = server.createSystemSession(instance);
				} else {
					User u = new UserImpl(user);
					session = server.createSession(u, instance);
				}
				// Set the session
				Connection c = new Connection(server,session);
				// Once stored, the Connection owns the server and session, and closing it later
				// closes both.
				context.getAttributes().put(ATTR_CONNECTION, c);
				// Don't close on finally
				server  = null;
				session = null;
			} catch(JsonException ex) {
				// Only JsonException is wrapped here; a CommandException from createLocalServer
				// passes through unchanged, and the finally block still runs.
				throw new CommandException(ex,"Error while creating connection");
			} finally {
				// These values are non-null only when setup stopped part way. For example, if
				// createSystemSession throws, the server that was already created is closed here.
				StreamUtil.close(session);
				StreamUtil.close(server);
			}
		}
		// The attribute is read again, so a connection made in an earlier run is reported the same
		// way as one just made.
		Connection c = (Connection)context.getAttributes().get(ATTR_CONNECTION);
		if(c!=null) {
			pw.println(StringUtil.format("Connected to {0}",c.getServer().toString()));
			try {
				pw.println(StringUtil.format("User {0}",c.getSession().getUser().getDn()));
				pw.println(StringUtil.format("Instance {0}",c.getSession().getInstanceId()));
			} catch(JsonException ex) {
				// A failure reading the user or instance is only logged, so the "Connected to"
				// line has already been printed.
				Platform.log(ex);
			}
		} else {
			pw.println(StringUtil.format("The console is not currently connected"));
		}
		
	}

	/**
	 * Create the Server connected to the given bean.
	 * @param beanName a managed bean name
	 * @return a server connected to the bean.
	 * @throws CommandException
	 */
	protected LocalFullJsonDBServerImpl createLocalServer(String beanName) throws JsonException, CommandException {
		// The SQL context comes from the managed bean; createSqlContext throws a CommandException
		// when no bean is found.
		SqlContext sqlContext = createSqlContext(beanName);
		LocalFullJsonDBServerImpl srv = new LocalFullJsonDBServerImpl(sqlContext);
		ExtensionRegistry extReg = getExtensionRegistry();
		// The base getExtensionRegistry returns null, so a registry is only set when a subclass
		// supplies one.
		if(extReg!=null) {
			srv.setExtensionRegistry(extReg);
		}
		return srv;
	}
	protected SqlContext createSqlContext(String beanName) throws CommandException {
        try {
        	JsonDb bean = getConnectionBean(beanName);
        	if(bean==null) {
    			// A missing bean becomes a CommandException, and an SQLException from
    			// createSqlContext is wrapped below.
    			throw new CommandException(null, "Cannot find a managed bean to initialize the db context of the Pelmerio Application.");
        	}
    		SqlContext sqlCtx = bean.createSqlContext();
    		return sqlCtx;
        } catch(SQLException ex) {
        	throw new CommandException(ex);
        }
	}
	protected JsonDb getConnectionBean(String beanName) {
		// The bean is looked up by name under "pelmerio/jsondb" and cast to JsonDb.
		JsonDb bean = (JsonDb)Platform.getManagedBeanUnchecked("pelmerio/jsondb", beanName);
		return bean;
	}
	protected ServerACL getServerACL() {
		return null;
	}
	protected DatabaseACLFactory getDatabaseACLFactory() {
		return null;
	}
	protected ExtensionRegistry getExtensionRegistry() {
		return null;
	}
	
	/**
	 * Create the default connection for the context.
	 */
	public static void initDefaultConnection(Context context,LocalJsonDBServer server,Session session) {
		// The empty close means neither ConnectCommand nor any other caller closing this
		// Connection shuts down the server or session passed in.
		Connection c = new Connection(server,session) {
			@Override
			public void close() throws IOException {
				// DO NOTHING
			}
		};
		// Any connection already stored is replaced without being closed.
		context.getAttributes().put(JstoreCommand.ATTR_CONNECTION, c);
	}
}
