// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes.bool;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * True when every child node is true (so an empty AND is true). Stops at the first false one.
 */
public class OpAnd extends Node {
	private Node[] nodes;

	public OpAnd(Node... nodes) {
		this.nodes = nodes;
	}
	public Node[] getNodes() {
		return nodes;
	}
	@Override
	public Object execute(QueryContext queryContext, Object value) throws JsonException {
		for(Node n: nodes) {
			if(!n.executeBoolean(queryContext,value)) {
				return false;
			}
		}
		return true;
	}
}
