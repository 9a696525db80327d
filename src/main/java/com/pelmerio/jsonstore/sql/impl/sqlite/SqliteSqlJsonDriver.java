/*
 * Driver that describes the SQLite backend to the JSON store: its type, the version reported at
 * runtime, and support for JSON queries and JSQL. Stored JSON is returned unchanged as text, and
 * path extraction goes to SqliteUtils.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.jsonpath.JsonPath;
import com.pelmerio.commons.util.Version;
import com.pelmerio.jsonstore.sql.SqlJsonDriver;
import com.pelmerio.rdbc.sqlite.SQLite;

public class SqliteSqlJsonDriver implements SqlJsonDriver {
	
	/**
	 * Shared instance. The protected constructor keeps other classes outside the package from
	 * creating more, though subclasses still can.
	 */
	public static SqliteSqlJsonDriver instance = new SqliteSqlJsonDriver();

	
	protected SqliteSqlJsonDriver() { 
	}
	@Override
	public DbType getDatabaseType() throws JsonException {
		return DbType.SQLITE;
	}
	@Override
	public Version getDatabaseVersion() throws JsonException {
		return SQLite.get().findCurrentVersion();
	}
	@Override
	public boolean isJsonQuerySupported() throws JsonException {
		return true;
	}
	
	@Override
	public boolean isJsqlSupported() throws JsonException {
		return true;
	}
	
	/**
	 * Values are returned unchanged, so no conversion is applied to stored JSON.
	 */
	@Override
	public String convertJsonToText(String value) {
		return value;
	}
	@Override
	public String extractJsonValue(String field, JsonPath path, int type) throws JsonException {
		return SqliteUtils.extractJsonValue(field, path, type);
	}
	
}
