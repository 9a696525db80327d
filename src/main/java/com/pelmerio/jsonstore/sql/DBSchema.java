package com.pelmerio.jsonstore.sql;

import com.pelmerio.sql.ddl.MetaDatabase;

/**
 * Describes the tables of a store database.
 */
public abstract class DBSchema {

	/**
	 * Each call builds the table description of a store database.
	 */
	public abstract MetaDatabase createDatabase();
}
