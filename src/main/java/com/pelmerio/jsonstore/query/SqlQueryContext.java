package com.pelmerio.jsonstore.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Store;

/**
 * Interface to register some extra information related to the database object
 * used by the query.
 */
public interface SqlQueryContext {
	/**
	 * Implemented by query contexts so query nodes can reach the database and store behind the
	 * current root.
	 */
	public Database getDatabase() throws JsonException;
	public Store getStore() throws JsonException;
}
