// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes.func.date;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryParameters;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * {"$now":1}: the current date and time, from the query parameters. When json, as an ISO 8601
 * string; otherwise as epoch milliseconds.
 */
public class OpNow extends Node {
	private boolean json;

	public OpNow(boolean json) {
		this.json = json;
	}
	public boolean isJson() {
		return json;
	}
	@Override
	public Object execute(QueryContext queryContext, Object value) throws JsonException {
		QueryParameters p = queryContext.getParameters();
		return json ? p.getNowAsString() : (Object)p.getNow().getTimeInMillis();
	}
}
