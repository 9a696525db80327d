/*
 * Builds field nodes in a fixed order: SpecialFieldNode first, then an "@"-prefixed
 * QueryFieldNode, then the base factory.
 */
package com.pelmerio.jsonstore.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.FieldNode;
import com.pelmerio.commons.json.query.nodes.FieldNodeFactory;
import com.pelmerio.commons.json.query.nodes.Node;

public class QueryFieldNodeFactory extends FieldNodeFactory {
	public static QueryFieldNodeFactory instance = new QueryFieldNodeFactory();

	@Override
	public FieldNode createFieldNode(Node node, String fieldName) throws JsonException {
		// A name that SpecialFieldNode accepts never reaches the "@" check. For example, "@x"
		// becomes a QueryFieldNode named "x" only when SpecialFieldNode.get returns null.
		SpecialFieldNode sfn = SpecialFieldNode.get(node, fieldName);
		if(sfn!=null) {
			return sfn;
		}else {
			QueryFieldNode qfn = QueryFieldNode.get(node, fieldName);
			if(qfn!=null) {
				return qfn;
			}else {
				return super.createFieldNode(node,fieldName);
			}
		}
	}
	
}
