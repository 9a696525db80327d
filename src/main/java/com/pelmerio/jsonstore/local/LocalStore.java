package com.pelmerio.jsonstore.local;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.meta._Store;

/**
 * Store of a local server.
 */
public interface LocalStore extends Store {

	/**
	 * Narrowed to the local session and database, so callers need no cast.
	 */
	@Override
	LocalSession getSession() throws JsonException;

	@Override
	LocalDatabase getDatabase() throws JsonException;

	/**
	 * @return the definition of the store
	 */
	_Store getStoreDef();
}
