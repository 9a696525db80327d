// Stand-in for the maker's library, written from its callers.
package com.pelmerio.jdbc.connector;

import com.pelmerio.rdbc.sqlite.SQLite;

import org.sqlite.SQLiteConnection;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens JDBC connections to one database, from a JDBC URL and optional credentials. SQLite
 * connections get the SQL functions of {@link SQLite#registerFunctions}.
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
		Connection c = userName!=null ? DriverManager.getConnection(url, userName, password) : DriverManager.getConnection(url);
		if(c.isWrapperFor(SQLiteConnection.class)) {
			// The SQL generated for SQLite calls rank() in full-text searches
			SQLite.registerFunctions(c.unwrap(SQLiteConnection.class));
		}
		return c;
	}

	/** Connections are not pooled: each caller closes its own, nothing is left to release. */
	@Override
	public void close() throws IOException {
	}
}
