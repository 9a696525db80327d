// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.serialize.annotations;

/**
 * Where an annotated field is serialized: in the stored documents, in the JSON given to
 * clients, or both.
 */
public enum SerializeScope {
	ALL, STORE, JSON;

	public boolean useForStore() {
		return this==ALL || this==STORE;
	}
}
