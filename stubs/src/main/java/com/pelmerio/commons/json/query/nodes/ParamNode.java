// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;

/**
 * A named query parameter, {"$param":"name"}, read from the context's QueryParameters.
 */
public class ParamNode extends Node {
	private String name;

	public ParamNode(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	@Override
	public Object execute(QueryContext queryContext, Object context) throws JsonException {
		Object value = queryContext.getParameters().get(name);
		if(value==null) {
			throw new QueryException(null,"Query parameter {0} is not available",name);
		}
		return value;
	}
	@Override
	protected String nodeDebugExtra() {
		return name;
	}
}
