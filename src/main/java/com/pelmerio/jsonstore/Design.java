package com.pelmerio.jsonstore;

/**
 * Provides constants to work with design documents.
 */
public interface Design {
	/// UNID for the JSON design document representing the Access Control List
	String UNID_ACL_DOCUMENT = "acl";
}
