package com.pelmerio.jsonstore.extensions;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Cursor;

import java.util.Set;

/**
 * Source of named queries; names from getQueryNames are accepted by loadQuery, which reports
 * whether the cursor got a valid query.
 */
public interface QueryFactory {
	/**
	 * Get all the queries registered for a database.
	 * <p>
	 * This method returns the names of all the queries registered within the
	 * QueryFactory object. Any query name returned by this method can be passed
	 * to the {@link #loadQuery(Cursor, String)} method to load the query.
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
	 * @return true if the cursor is configured with a valid query
	 */
	boolean loadQuery(Cursor cursor, String name) throws JsonException;

}
