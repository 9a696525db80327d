package com.pelmerio.jsonstore.sql;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.jsonpath.JsonPath;
import com.pelmerio.commons.util.Version;

/**
 * JSON capabilities of the SQL database that holds the store (JSQL, native JSON queries).
 */
public interface SqlJsonDriver {

	public enum DbType {
		DB2, POSTGRESQL, SQLITE, MYSQL, MARIADB, ORACLE, SQLSERVER
	}

	/**
	 * Callers can branch on this value for SQL that differs between the listed databases.
	 */
	DbType getDatabaseType() throws JsonException;

	Version getDatabaseVersion() throws JsonException;

	/**
	 * Check these before building native JSON queries or JSQL against the database.
	 */
	boolean isJsonQuerySupported() throws JsonException;

	boolean isJsqlSupported() throws JsonException;

	/**
	 * Converts a stored JSON value to its text form.
	 */
	String convertJsonToText(String value);

	/**
	 * SQL expression extracting the value at the path from the JSON column, cast by type code.
	 */
	String extractJsonValue(String field, JsonPath path, int type) throws JsonException;
}
