/*
 * Node with the same fields as ASTCast, but kept as its own class so the generator can emit the
 * function-call form through a separate overload.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

public class ASTCastFunction extends ASTExpression {
	public ASTExpression expr;
	/**
	 * Kept as raw text with no check of the type name.
	 */
	public String type;
	
	public ASTCastFunction(ASTExpression expr, String type) {
		this.expr = expr;
		this.type = type;
	}
	
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
