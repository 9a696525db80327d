/*
 * Dialect subclass of JSqlGenerator that adds no behaviour of its own and only passes the session,
 * driver and default database to its parent.
 */
package com.pelmerio.jsonstore.sql.jsql.generator.driver;

import com.pelmerio.jsonstore.sql.ISqlSession;
import com.pelmerio.jsonstore.sql.SqlJsonDriver;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

public class OracleGenerator extends JSqlGenerator {

	public OracleGenerator(ISqlSession session, SqlJsonDriver driver, String defaultDatabase) {
		super(session, driver, defaultDatabase);
	}

}
