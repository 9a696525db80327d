// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes;

/**
 * A node with one child node.
 */
public abstract class _UnaryOp extends Node {
	private Node node;

	public _UnaryOp(Node node) {
		this.node = node;
	}
	public Node getNode() {
		return node;
	}
}
