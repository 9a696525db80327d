package com.pelmerio.jsonstore.local;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Cursor;

/**
 * Cursor of a local server.
 */
public interface LocalCursor extends Cursor {

	/**
	 * @return the SQL this cursor runs, for a count or for the entries
	 */
	String explain(boolean count) throws JsonException;
}
