// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes.bool;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * True when one of the child nodes is true. Stops at the first true one.
 */
public class OpOr extends Node {
	private Node[] nodes;

	public OpOr(Node... nodes) {
		this.nodes = nodes;
	}
	public Node[] getNodes() {
		return nodes;
	}
	@Override
	public Object execute(QueryContext queryContext, Object value) throws JsonException {
		for(Node n: nodes) {
			if(n.executeBoolean(queryContext,value)) {
				return true;
			}
		}
		return false;
	}
}
