/*
 * Helpers for SQLite SQL text: table names built from a database prefix and a suffix, and
 * json_extract expressions wrapped in a CAST chosen by a type code.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.jsonpath.JsonPath;
import com.pelmerio.commons.util.text.SqlTextUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.sql.SqlUtils;

public class SqliteUtils extends SqlUtils {

	public static String sqlTableName(Database database, String suffix) throws JsonException {
		return sqlTableName(database.getId(),suffix);
	}
	/**
	 * String.valueOf means a null name produces the prefix "null". Database "orders" with suffix
	 * "docs" gives "orders_docs".
	 */
	public static String sqlTableName(String databaseName, String suffix) throws JsonException {
		// All the tables of a database share the database name as a prefix
		return new StringBuilder(String.valueOf(databaseName)).append("_").append(suffix).toString();
	}

	public static String extractJsonValue(String field, JsonPath path, int type) throws JsonException {
		String jsonPath = path.getAbsolutePath();
		StringBuilder eb = new StringBuilder();
		eb.append("json_extract(").append(field).append(",'");
		SqlTextUtil.appendStringLiteral(eb, jsonPath);
		eb.append("')");
		String extract = eb.toString();
		// Cast the extracted value according to the requested type code
		switch(type) {
			case 0:
				return new StringBuilder("CAST(").append(extract).append(" AS TEXT)").toString();
			case 1:
				return new StringBuilder("CAST(").append(extract).append(" AS FLOAT)").toString();
			case 2:
				return new StringBuilder("CAST(").append(extract).append(" AS INT)").toString();
			case 3:
				return new StringBuilder("CAST(").append(extract).append(" AS TEXT)").toString();
			default:
				return extract;
		}
	}
	
}
