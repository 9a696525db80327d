package com.pelmerio.jsonstore.local;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.meta._Database;

import java.util.Set;

/**
 * Database of a local server.
 */
public interface LocalDatabase extends Database {

	/**
	 * The return types are narrowed, so local code gets the local session and stores without a
	 * cast.
	 */
	@Override
	LocalSession getSession() throws JsonException;

	@Override
	LocalStore getStore(String name) throws JsonException;

	/**
	 * @return the definition of the database
	 */
	_Database getDatabaseDef();

	/**
	 * @return the names the user is known by for document security: name, groups and roles
	 */
	Set<String> getACLEntries() throws JsonException;
}
