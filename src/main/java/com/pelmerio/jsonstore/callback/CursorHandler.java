package com.pelmerio.jsonstore.callback;

import com.pelmerio.commons.json.JsonException;

/**
 * Receives the entries read by a cursor.
 */
public interface CursorHandler {

	/**
	 * @return false to stop the iteration
	 */
	boolean handle(CursorEntry entry) throws JsonException;
}
