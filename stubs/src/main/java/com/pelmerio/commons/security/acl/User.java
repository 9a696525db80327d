// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.security.acl;

import com.pelmerio.commons.json.JsonObject;

/**
 * A user: distinguished name, common name, groups and roles.
 */
public interface User {

	/** The distinguished name, e.g. "CN=John Doe/O=Acme", or "anonymous". */
	String getDn();

	String getCn();

	boolean isAnonymous();

	/** True when an ACL entry of that name applies to the user: its name, a group or a role. */
	boolean hasACLEntry(String name) throws UserException;

	/** The user as {dn, cn, _groups, _roles}. */
	JsonObject toJson();
}
