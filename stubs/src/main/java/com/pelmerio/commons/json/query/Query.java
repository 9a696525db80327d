// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * A parsed JSON query (see parser.QueryParser for the syntax), evaluated in memory against a JSON
 * value within a QueryContext.
 */
public interface Query {
	String getQueryString();
	Node getNode();
	Object evaluate(QueryContext context, Object json) throws JsonException;
	boolean evaluateBoolean(QueryContext context, Object json) throws JsonException;
	String asJsonString() throws JsonException;
}
