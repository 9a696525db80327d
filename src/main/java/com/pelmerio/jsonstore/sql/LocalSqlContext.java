/*
 * Gives access to the SQL database that holds the stores. It has an identifier and a schema,
 * creates connections, and lists or drops tables and views by name or pattern. close releases the
 * context as a whole.
 */
package com.pelmerio.jsonstore.sql;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.rdbc.SqlConnection;

import java.util.List;

/**
 * Access to the SQL database holding the stores: connections and table management.
 */
public interface LocalSqlContext {

	String getConnectionId();

	String getSchema();

	void close();

	SqlConnection createConnection() throws JsonException;

	boolean isTableAvailable(String tableName) throws JsonException;

	List<String> listTables(String tablePattern) throws JsonException;

	List<String> listViews(String viewPattern) throws JsonException;

	void deleteTables(List<String> tables) throws JsonException;

	void deleteViews(List<String> views) throws JsonException;
}
