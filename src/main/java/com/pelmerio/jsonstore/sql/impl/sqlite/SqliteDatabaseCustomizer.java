/*
 * SQLite database customizer that adds nothing to the inherited SQL behaviour.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.jsonstore.sql.SqlDatabaseCustomizer;

public class SqliteDatabaseCustomizer extends SqlDatabaseCustomizer {
}
