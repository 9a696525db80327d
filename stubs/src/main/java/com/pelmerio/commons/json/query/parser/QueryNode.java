// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.parser;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.query.Query;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * A query parsed from its JSON text.
 */
public class QueryNode implements Query {
	private String queryString;
	private Object json;
	private Node node;

	public QueryNode(String queryString, Object json, Node node) {
		this.queryString = queryString;
		this.json = json;
		this.node = node;
	}
	@Override
	public String getQueryString() {
		return queryString;
	}
	@Override
	public Node getNode() {
		return node;
	}
	@Override
	public Object evaluate(QueryContext context, Object json) throws JsonException {
		return node.execute(context!=null ? context : new QueryContext(),json);
	}
	@Override
	public boolean evaluateBoolean(QueryContext context, Object json) throws JsonException {
		return Node.isTrue(evaluate(context,json));
	}
	@Override
	public String asJsonString() throws JsonException {
		return JsonJavaFactory.instance.toJson(json);
	}
	@Override
	public String toString() {
		return queryString;
	}
}
