// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * $nin: the field (nor any of its elements) equals none of the values of the operand array.
 */
public class OpNin extends _CompOp {
	public OpNin(Node node, boolean ignoreCase) {
		super(node,ignoreCase);
	}
	@Override
	protected boolean matches(Object value, Object operand) throws JsonException {
		return !super.matches(value,operand);
	}
	@Override
	protected boolean test(Object value, Object operand) throws JsonException {
		if(operand instanceof java.util.List) {
			for(Object o: (java.util.List<?>)operand) {
				if(isEqual(value,o)) {
					return true;
				}
			}
			return false;
		}
		return isEqual(value,operand);
	}
}
