// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.Node;

import java.util.TimeZone;

/**
 * A context on another root (for example an entry looked up while evaluating), sharing the
 * parameters, time zone and node data of its parent.
 */
public class SubQueryContext extends QueryContext {
	private QueryContext parent;

	public SubQueryContext(QueryContext parent, Object root) {
		super(root);
		this.parent = parent;
	}
	public QueryContext getParent() {
		return parent;
	}
	@Override
	public TimeZone getTimeZone() throws JsonException {
		return parent.getTimeZone();
	}
	@Override
	public QueryParameters getParameters() throws JsonException {
		return parent.getParameters();
	}
	@Override
	public Object getNodeData(Node node) {
		return parent.getNodeData(node);
	}
	@Override
	public void setNodeData(Node node, Object data) {
		parent.setNodeData(node,data);
	}
}
