package com.pelmerio.jsonstore.local;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.Session;

/**
 * Session opened on a local server.
 */
public interface LocalSession extends Session {

	/**
	 * Narrowed to the local server and databases.
	 */
	@Override
	LocalJsonDBServer getServer() throws JsonException;

	@Override
	LocalDatabase getDatabase(String name) throws JsonException;

	@Override
	LocalDatabase getDatabase(String name, String instanceName) throws JsonException;

	/**
	 * @return the session user, in the context of an instance
	 */
	User getUser(InstanceImpl instance) throws JsonException;

	/**
	 * Take a read lock on a database until the session is closed, so that the database cannot be
	 * deployed or undeployed meanwhile.
	 */
	void lockDatabase(String name) throws JsonException;

	/**
	 * Release the lock taken by lockDatabase.
	 */
	void releaseLock(String name) throws JsonException;

	/**
	 * Releases every database lock this session took with lockDatabase. releaseLock releases one
	 * database only.
	 */
	void releaseAllLocks() throws JsonException;

	/**
	 * @return the delay, in milliseconds, after which a document lock expires
	 */
	long getDefaultLockDelay() throws JsonException;

	/**
	 * @return the name under which this session locks documents, null for anonymous
	 */
	String getLockUser() throws JsonException;
}
