// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes.func.date;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryParameters;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * {"$today":1}: today at midnight, from the query parameters. When json, as the ISO 8601 string
 * used in JSON documents; otherwise as epoch milliseconds (as the store's date columns).
 */
public class OpToday extends Node {
	private boolean json;

	public OpToday(boolean json) {
		this.json = json;
	}
	public boolean isJson() {
		return json;
	}
	@Override
	public Object execute(QueryContext queryContext, Object value) throws JsonException {
		QueryParameters p = queryContext.getParameters();
		return json ? p.getTodayAsString() : (Object)p.getToday().getTimeInMillis();
	}
}
