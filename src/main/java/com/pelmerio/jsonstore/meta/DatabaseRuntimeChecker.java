package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonException;

/**
 * Checks a deployed database definition when a server loads it, for example that its version is
 * the one the application expects.
 */
public interface DatabaseRuntimeChecker {

	/**
	 * @throws JsonException if the database cannot be used
	 */
	void checkDatabase(_Database database) throws JsonException;
}
