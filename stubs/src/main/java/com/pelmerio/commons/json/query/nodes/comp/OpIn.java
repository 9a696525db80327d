// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * $in: the field equals one of the values of the operand array.
 */
public class OpIn extends _CompOp {
	public OpIn(Node node, boolean ignoreCase) {
		super(node,ignoreCase);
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
