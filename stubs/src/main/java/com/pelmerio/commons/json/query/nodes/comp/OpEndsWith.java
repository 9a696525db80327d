// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * $endsWith: the string field ends with the operand.
 */
public class OpEndsWith extends _CompOp {
	public OpEndsWith(Node node, boolean ignoreCase) {
		super(node,ignoreCase);
	}
	@Override
	protected boolean test(Object value, Object operand) throws JsonException {
		String v = toTestString(value), o = toTestString(operand);
		return v!=null && o!=null && v.endsWith(o);
	}
}
