// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * $startsWith: the string field starts with the operand.
 */
public class OpStartsWith extends _CompOp {
	public OpStartsWith(Node node, boolean ignoreCase) {
		super(node,ignoreCase);
	}
	@Override
	protected boolean test(Object value, Object operand) throws JsonException {
		String v = toTestString(value), o = toTestString(operand);
		return v!=null && o!=null && v.startsWith(o);
	}
}
