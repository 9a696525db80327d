// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * $contains: the string field contains the operand, or the array field holds it.
 */
public class OpContains extends _CompOp {
	public OpContains(Node node, boolean ignoreCase) {
		super(node,ignoreCase);
	}
	@Override
	protected boolean test(Object value, Object operand) throws JsonException {
		if(value instanceof java.util.List) {
			for(Object o: (java.util.List<?>)value) {
				if(isEqual(o,operand)) {
					return true;
				}
			}
			return false;
		}
		String v = toTestString(value), o = toTestString(operand);
		return v!=null && o!=null && v.contains(o);
	}
}
