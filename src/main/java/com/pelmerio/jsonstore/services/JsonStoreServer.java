package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The REST server: a JsonStoreServiceFactory over a LocalFullJsonDBServerImpl opened from a
 * managed JsonDb bean of the console's settings (Platform, scope "pelmerio/jsondb"), served under
 * /jsonstore by embedded Jetty on a localhost port. Each request gets its own system session, on
 * the request's instance, closed when the request ends.
 * <p>
 * Start: {@code JsonStoreServer [port [bean]]}, or the system properties jsonstore.port
 * (default 8080) and jsonstore.bean (default "default"); port 0 picks a free port.
 * </p>
 */
public class JsonStoreServer extends JsonStoreServiceFactory {

	public static final String PATH = "/jsonstore";
	/**
	 * Prefixing the class name keeps this request attribute apart from other attributes set on the
	 * same request.
	 */
	private static final String ATTR_SESSION = JsonStoreServer.class.getName()+".session";

	private LocalFullJsonDBServerImpl dbServer;
	private Server jetty;

	public JsonStoreServer(LocalFullJsonDBServerImpl dbServer) {
		super(PATH);
		this.dbServer = dbServer;
	}

	@Override
	public LocalJsonDBServer getJsonDBServer() {
		return dbServer;
	}

	@Override
	public Session getSession(HttpServiceContext context) throws JsonException {
		HttpServletRequest req = context.getRequest();
		// Caching the session on the request lets every lookup in one request share it, and lets
		// the servlet close it afterwards.
		Session session = (Session)req.getAttribute(ATTR_SESSION);
		if(session==null) {
			// The instance is taken from the request with no database name.
			session = dbServer.createSystemSession(getInstance(context, null));
			req.setAttribute(ATTR_SESSION, session);
		}
		return session;
	}

	/**
	 * Opens the store of the bean and serves it on localhost:port.
	 */
	public static JsonStoreServer start(JsonDb bean, int port) throws Exception {
		JsonStoreServer server = new JsonStoreServer(new LocalFullJsonDBServerImpl(bean.createSqlContext()));
		server.jetty = new Server();
		ServerConnector connector = new ServerConnector(server.jetty);
		// Binding to localhost only accepts connections from the same machine.
		connector.setHost("localhost");
		connector.setPort(port);
		server.jetty.addConnector(connector);
		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath("/");
		ServletHolder holder = new ServletHolder(server.new Servlet());
		// Documents saved by the HTTP client come as multipart bodies when they hold attachments
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(""));
		handler.addServlet(holder, PATH+"/*");
		server.jetty.setHandler(handler);
		// Jetty must be started before returning, or getPort has no bound port to report.
		server.jetty.start();
		return server;
	}

	public int getPort() {
		// With port 0 this reads back the port actually bound; valid only after start.
		return ((ServerConnector)jetty.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		// Jetty stops first, so no request is still using the database when it is closed.
		jetty.stop();
		dbServer.close();
	}

	private class Servlet extends HttpServlet {
		private static final long serialVersionUID = 1L;
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) {
			try {
				JsonStoreServer.this.service(new HttpServiceContext(req, resp));
			} finally {
				// Runs even when service throws, so a session made for this request never outlives
				// it.
				StreamUtil.close((Session)req.getAttribute(ATTR_SESSION));
			}
		}
	}

	public static void main(String[] args) throws Exception {
		// A port that is not a number throws NumberFormatException before anything starts.
		int port = Integer.parseInt(args.length>0 ? args[0] : System.getProperty("jsonstore.port", "8080"));
		String beanName = args.length>1 ? args[1] : System.getProperty("jsonstore.bean", "default");
		JsonDb bean = (JsonDb)Platform.getManagedBeanUnchecked("pelmerio/jsondb", beanName);
		if(bean==null) {
			System.err.println("No managed bean pelmerio/jsondb/"+beanName+" in the bean settings");
			System.exit(1);
		}
		JsonStoreServer server = start(bean, port);
		System.out.println("JSON store REST server on http://localhost:"+server.getPort()+PATH);
		// Blocks main until Jetty stops.
		server.jetty.join();
	}
}
