package com.pelmerio.jsonstore.sql;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.meta.DatabaseCustomizer;
import com.pelmerio.sql.drivers.DBDriver;

import java.util.List;

/**
 * Adds application tables to a store database. By default there are none: version 0 and no
 * statement.
 */
public class SqlDatabaseCustomizer implements DatabaseCustomizer {

	/**
	 * Version of the customization; the server upgrades the tables when the stored one is lower.
	 */
	public int getVersion(String databaseName) throws JsonException {
		// Subclasses return a higher number each time their tables change, so that an upgrade is
		// asked for.
		return 0;
	}

	/**
	 * Adds the DDL statements moving the tables from fromVersion (0 for new tables) to the current
	 * version.
	 */
	public void getAlterStatements(List<String> statements, DBDriver driver, String databaseName, int fromVersion) throws JsonException {
	}
}
