// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes.bool;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes._UnaryOp;

/**
 * Negates its child node.
 */
public class OpNot extends _UnaryOp {
	public OpNot(Node node) {
		super(node);
	}
	@Override
	public Object execute(QueryContext queryContext, Object value) throws JsonException {
		return !getNode().executeBoolean(queryContext,value);
	}
}
