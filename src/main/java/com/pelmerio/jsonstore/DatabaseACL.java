/*
 * Declares per-user permission checks against a JSON database's access control list; each of its
 * six methods takes a User and returns whether that user holds one kind of access.
 */
package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.security.acl.User;

/**
 * Access Control List attached to a JSON database.
 */
@SuppressWarnings("javadoc")
public interface DatabaseACL {

	public boolean canReadDocument(User user) throws JsonException;
	public boolean canCreateDocument(User user) throws JsonException;
	public boolean canUpdateDocument(User user) throws JsonException;
	public boolean canDeleteDocument(User user) throws JsonException;
	public boolean canManage(User user) throws JsonException;
	public boolean canSocialData(User user) throws JsonException;
}
