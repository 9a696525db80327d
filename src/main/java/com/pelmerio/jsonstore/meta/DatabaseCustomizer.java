package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonException;

/**
 * Adds implementation specific objects (tables, indexes...) to the databases a server deploys.
 */
public interface DatabaseCustomizer {

	/**
	 * @return the version of the customization; a deployment upgrades a lower one
	 */
	int getVersion(String databaseName) throws JsonException;
}
