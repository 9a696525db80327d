// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * $eq, or a plain value: the field equals the operand (null matches a missing field).
 */
public class OpEq extends _CompOp {
	public OpEq(Node node, boolean ignoreCase) {
		super(node,ignoreCase);
	}
	@Override
	protected boolean test(Object value, Object operand) throws JsonException {
		return isEqual(value,operand);
	}
}
