// Stand-in for the maker's library, written from its callers.
package com.pelmerio.jdbc.connector;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens JDBC connections to one database, from a JDBC URL and optional credentials.
 */
public class JdbcConnector implements Closeable {
	private final String url;
	private final String userName;
	private final String password;

	public JdbcConnector(String url, String userName, String password) {
		this.url = url;
		this.userName = userName;
		this.password = password;
	}

	/** Identifies the database: its JDBC URL. */
	public String getConnectionId() {
		return url;
	}

	public String getUserName() {
		return userName;
	}

	public Connection createConnection() throws SQLException {
		if(userName!=null) {
			return DriverManager.getConnection(url, userName, password);
		}
		return DriverManager.getConnection(url);
	}

	/** Connections are not pooled: each caller closes its own, nothing is left to release. */
	@Override
	public void close() throws IOException {
	}
}
