package com.pelmerio.jsonstore.extensions;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.JsqlCursor;

import java.util.Set;

/**
 * Source of named JSQL queries; any name from getQueryNames is valid for loadQuery, which returns
 * false for an unknown name.
 */
public interface JsqlQueryFactory {
	/**
	 * Get all the queries registered for a database.
	 * <p>
	 * This method returns the names of all the queries registered within the
	 * factory object. Any query name returned by this method can be passed
	 * to the {@link #loadQuery(JsqlCursor, String)} method to load the query.
	 * </p>
	 * 
	 * @return A set of String query names
	 */
	Set<String> getQueryNames() throws JsonException;

	/**
	 * Loads a query in a cursor.
	 * 
	 * @param cursor
	 *            Cursor that receives the query
	 * @param name
	 *            Name of the query
	 * @return true if the query was found or false otherwise.
	 */
	boolean loadQuery(JsqlCursor cursor, String name) throws JsonException;

}
