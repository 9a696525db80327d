package com.pelmerio.jsonstore.sql;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.local.LocalSession;
import com.pelmerio.rdbc.SqlConnection;

/**
 * Local session backed by a SQL database.
 */
public interface ISqlSession extends LocalSession {

	/**
	 * Schema holding the tables, null or empty for none.
	 */
	String getDBSchema();

	/**
	 * The connection of the session, created on first use.
	 */
	SqlConnection getConnection() throws JsonException;

	/**
	 * A new connection, to be closed by the caller.
	 */
	SqlConnection createConnection() throws JsonException;

	/**
	 * Tells what JSON support the database behind this session has.
	 */
	SqlJsonDriver getJsonDriver() throws JsonException;
}
