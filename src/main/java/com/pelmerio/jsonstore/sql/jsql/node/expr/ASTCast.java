/*
 * Node for a cast written as an expression, pairing the operand with the target type name; the
 * generator overload for ASTCast renders it.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

public class ASTCast extends ASTExpression{
	public ASTExpression expr;
	/**
	 * Plain text that is not validated here; any check of the type name has to happen in the
	 * generator.
	 */
	public String type;
	
	public ASTCast(ASTExpression expr, String type) {
		this.expr = expr;
		this.type = type;
	}
	
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
