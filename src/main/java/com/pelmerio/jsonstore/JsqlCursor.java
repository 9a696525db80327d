package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.jsonstore.jsql.JsqlHandler;

import java.util.Map;

/**
 * Single string query for JSON data.
 * <p>
 * This query uses a simple chain API.
 */
public interface JsqlCursor {

	Session getSession() throws JsonException;

	String getDatabase() throws JsonException;
	
	/**
	 * load and database each take one String and return this cursor type, matching the chained
	 * style of query, range and params.
	 */
	JsqlCursor load(String name) throws JsonException;
	
	JsqlCursor database(String dbName) throws JsonException;
	
	/**
	 * Compile and run this query in the database.
	 * @param query the String query to execute
	 */
	JsqlCursor query(String query) throws JsonException;
	
	/**
	 * Apply a range to the results.
	 * @param start
	 * @param count
	 */
	JsqlCursor range(int start, int count) throws JsonException;
	
	/**
	 * Set the underlying cursor parameters for this query.
	 * <p>
	 * Parameters are cumulated to already configured parameters.
	 * @param params a JsonObject containing the parameters
	 */
	JsqlCursor params(Map<String,Object> params) throws JsonException;

	/**
	 * Set a parameter to this cursor. Parameters are cumulated to already configured parameters.
	 * @param name parameter name
	 * @param value value of the parameter to configure
	 */
	JsqlCursor param(String name, Object value) throws JsonException;
	
	/**
	 * Set a filter parameter to this cursor. Filters are cumulated to already configured filters.
	 * <pre>
	 * {
	 *   "age": {"gt":10},
	 *   "name": "toto",
	 *   "$also": {"category" : "A"}
	 * 
	 * }
	 * </pre>
	 * @param filter a JsonObject containing the expected filters
	 */
	JsqlCursor filter(Object filter) throws JsonException;
	
	/**
	 * Set a fields descriptions to this cursor.
	 * <p>
	 * Syntax is: 
	 * <pre>
	 *   {
	 *     "firstName":1,
	 *     "lastName":1, "age":1
	 *   }
	 * </pre>
	 * </p>
	 * @param spec a JsonObject containing all the fields expected
	 */
	JsqlCursor extract(Object spec) throws JsonException;
	
	/**
	 * Returns the SQL as a String. LocalJSqlCursor.nativeQuery works the other way: the caller
	 * supplies native SQL directly.
	 */
	String getNativeSql() throws JsonException;
	
	
	/**
	 * Call the handler once per matching row.
	 */ 
	int find(JsqlHandler handler) throws JsonException;
	
	/**
	 * Return the first line as a {@link JsonObject}.
	 * @return A JSON object or NULL if there is no entry
	 */ 
	JsonObject findOneJson() throws JsonException;

	/**
	 * Return the list of rows as a {@link JsonArray}
	 * Every row has a JSON format.
	 * 
	 * @return a JsonArray of JsonObject
	 */
	JsonArray findJson() throws JsonException;
	
	/**
	 * Convert this jsql cursor to a JSON object.
	 * @return JsonObject describing this jsql cursor
	 */
	Object toJson() throws JsonException;

	/**
	 * Setup this jsql cursor from a JSON description.
	 * Note that this method is mainly used when compiling a cursor.
	 */
	void fromJson(Object json) throws JsonException;
}
