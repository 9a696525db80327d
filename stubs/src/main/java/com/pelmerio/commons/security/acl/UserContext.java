// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.security.acl;

/**
 * A user bound to an instance.
 */
public interface UserContext extends User {

	String getInstanceId();

	/** The user this context binds. */
	User getWrapped();
}
