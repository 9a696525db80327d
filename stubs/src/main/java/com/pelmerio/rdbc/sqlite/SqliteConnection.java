// Stand-in for the maker's library, written from its callers.
package com.pelmerio.rdbc.sqlite;

import com.pelmerio.jsonstore.sql.connection.jdbc.SqlJdbcConnection;

import java.sql.SQLException;

/**
 * SqlConnection on an SQLite handle opened by {@link SQLite}; closing it closes the handle.
 */
public class SqliteConnection extends SqlJdbcConnection {

	private final long hDb;

	public SqliteConnection(long hDb) {
		super(connection(hDb));
		this.hDb = hDb;
	}

	private static java.sql.Connection connection(long hDb) {
		try {
			return SQLite.get().getConnection(hDb);
		} catch(SQLException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	@Override
	public void close() {
		super.close();
		try {
			SQLite.get().close(hDb);
		} catch(SQLException ex) {
			// Already closed by the JDBC connection
		}
	}
}
