package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.security.acl.User;

/**
 * Access Control List of a local server.
 */
public interface ServerACL {

	/**
	 * @return true if the user can open a session on the server
	 */
	boolean canAccess(User user) throws JsonException;

	/**
	 * @return true if the user can deploy, undeploy and reset databases
	 */
	boolean canManage(User user) throws JsonException;
}
