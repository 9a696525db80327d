package com.pelmerio.jsonstore.local;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.DatabaseACL;

/**
 * Supplies the access control list of a database, in place of the one of its definition.
 */
public interface DatabaseACLFactory {

	/**
	 * @return the ACL to apply to the database, or null to apply the ACL of its definition
	 */
	DatabaseACL getDatabaseACL(LocalDatabase database) throws JsonException;
}
