// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.parser;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.Query;

/**
 * Parses a query from its JSON text (syntax in BaseParser).
 */
public class QueryParser extends BaseParser {

	public Query parse(String query) throws JsonException {
		Object json = parseJson(query);
		return new QueryNode(query,json,readQuery(json));
	}
}
