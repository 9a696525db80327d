// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.security.acl;

/**
 * Binds users to instances.
 */
public interface UserContextFactory {

	UserContext getUserContext(User user, String instanceId) throws UserException;
}
