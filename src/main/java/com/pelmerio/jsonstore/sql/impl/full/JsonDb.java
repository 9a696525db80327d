package com.pelmerio.jsonstore.sql.impl.full;

import java.sql.SQLException;

/**
 * A configured store connection (a managed bean), opening the SQL context of the store.
 */
public interface JsonDb {

	/**
	 * Failures while opening the context reach the caller as SQLException, not JsonException.
	 */
	SqlContext createSqlContext() throws SQLException;
}
