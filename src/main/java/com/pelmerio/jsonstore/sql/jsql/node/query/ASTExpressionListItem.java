/*
 * Pairs an ASTExpressionList with an alias string; _generate hands the node to the generator
 * overload for ASTExpressionListItem, which decides how the list and the alias are written.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.ASTNode;

public class ASTExpressionListItem extends ASTNode {
		
	public ASTExpressionList list;
	public String alias;
	
	public ASTExpressionListItem(ASTExpressionList list, String alias) {
		this.list = list;
		this.alias = alias;
	}


	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b, this);
	}


}
