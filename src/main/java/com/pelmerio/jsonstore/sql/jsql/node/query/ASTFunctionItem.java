/*
 * Pairs an ASTFunction with an alias, both public fields set in the constructor. _generate
 * delegates to the generator overload for ASTFunctionItem, which produces the rendered text.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.ASTNode;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTFunction;

public class ASTFunctionItem extends ASTNode {
		
	public ASTFunction function;
	public String alias;
	
	public ASTFunctionItem(ASTFunction function, String alias) {
		this.function = function;
		this.alias = alias;
	}


	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b, this);
	}


}
