// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * $lte: the field is <= the operand.
 */
public class OpLte extends _CompOp {
	public OpLte(Node node, boolean ignoreCase) {
		super(node,ignoreCase);
	}
	@Override
	protected boolean test(Object value, Object operand) throws JsonException {
		Integer c = compare(value,operand);
		return c!=null && c<=0;
	}
}
