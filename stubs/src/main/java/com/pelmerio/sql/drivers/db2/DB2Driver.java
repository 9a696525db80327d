// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.drivers.db2;

import com.pelmerio.sql.drivers.DBDriver;

/**
 * IBM DB2, a commercial database: only what the store's callers ask of it.
 */
public class DB2Driver extends DBDriver {

	@Override
	public DbType getDatabaseType() {
		return DbType.DB2;
	}

	@Override
	public String getDriverClass() {
		return "com.ibm.db2.jcc.DB2Driver";
	}

	/** Whether JSON strings need their escapes rewritten for DB2's BSON2JSON. */
	public boolean isBSON2JSONFIX() {
		return false;
	}
}
