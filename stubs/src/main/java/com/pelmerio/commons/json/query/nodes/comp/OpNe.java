// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * $ne: the field (nor any of its elements) does not equal the operand.
 */
public class OpNe extends _CompOp {
	public OpNe(Node node, boolean ignoreCase) {
		super(node,ignoreCase);
	}
	@Override
	protected boolean matches(Object value, Object operand) throws JsonException {
		return !super.matches(value,operand);
	}
	@Override
	protected boolean test(Object value, Object operand) throws JsonException {
		return isEqual(value,operand);
	}
}
