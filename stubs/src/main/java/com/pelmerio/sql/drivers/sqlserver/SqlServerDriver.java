// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.drivers.sqlserver;

import com.pelmerio.sql.drivers.DBDriver;

/**
 * Microsoft SQL Server, a commercial database: only what the store's callers ask of it.
 */
public class SqlServerDriver extends DBDriver {

	@Override
	public DbType getDatabaseType() {
		return DbType.SQLSERVER;
	}

	@Override
	public String getDriverClass() {
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}
}
