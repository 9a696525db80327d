/*
 * Subclass of MySQLGenerator that adds nothing, so it generates exactly as that class does from
 * the given session, driver and default database.
 */
package com.pelmerio.jsonstore.sql.jsql.generator.driver;

import com.pelmerio.jsonstore.sql.ISqlSession;
import com.pelmerio.jsonstore.sql.SqlJsonDriver;

public class MariaDBGenerator extends MySQLGenerator {

	public MariaDBGenerator(ISqlSession session, SqlJsonDriver driver, String defaultDatabase) {
		super(session, driver, defaultDatabase);
	}

}
