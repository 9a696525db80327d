package com.pelmerio.jsonstore.local;

import com.pelmerio.jsonstore.Instance;

/**
 * Instance of a database, named by its id. The default instance has an empty id.
 */
public class InstanceImpl implements Instance {

	private final String id;

	public InstanceImpl(String id) {
		// A null id becomes the empty default id, so getId and toString never return null.
		this.id = id!=null ? id : "";
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return id;
	}
}
