package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonException;

/**
 * Provides the definition of a database to deploy.
 */
public interface DatabaseFactory {

	/**
	 * @return the version of the definition; a deployment upgrades a database of a lower version
	 */
	int getDatabaseVersion(String name) throws JsonException;

	/**
	 * @return the definition of the database, not yet initialized
	 */
	_Database loadDatabase(String name) throws JsonException;
}
