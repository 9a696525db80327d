// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.query.QueryContext;

/**
 * A constant JSON value.
 */
public class LiteralNode extends Node {
	private Object value;

	public LiteralNode(Object value) {
		this.value = value;
	}
	public Object getValue() {
		return value;
	}
	@Override
	public Object execute(QueryContext queryContext, Object context) {
		return value;
	}
	@Override
	protected String nodeDebugExtra() {
		return String.valueOf(value);
	}
}
