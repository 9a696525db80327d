package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;

/**
 * Pelmerio Instance.
 * <p>
 * An Instance is a logical "virtual" database, and can be thought as a sub-set of a database.
 */
public interface Instance {

	/**
	 * @return The id associated with this instance
	 */
	String getId() throws JsonException;

}
