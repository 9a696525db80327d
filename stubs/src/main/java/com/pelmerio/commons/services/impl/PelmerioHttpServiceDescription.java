// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.services.impl;

import com.pelmerio.commons.services.HttpServiceDescription;
import com.pelmerio.commons.services.rest.RestServiceFactory;

/**
 * A service group of a factory, with its tag path and its OpenAPI document resource.
 */
public class PelmerioHttpServiceDescription implements HttpServiceDescription {

	private RestServiceFactory factory;
	private String id;
	private String title;
	private String description;
	private String tag;
	private String openApiResource;

	public PelmerioHttpServiceDescription(RestServiceFactory factory, String id, String title, String description, String tag, String openApiResource) {
		this.factory = factory;
		this.id = id;
		this.title = title;
		this.description = description;
		this.tag = tag;
		this.openApiResource = openApiResource;
	}

	@Override
	public String getId() {
		return id;
	}
	@Override
	public String getTitle() {
		return title;
	}
	@Override
	public String getDescription() {
		return description;
	}
}
