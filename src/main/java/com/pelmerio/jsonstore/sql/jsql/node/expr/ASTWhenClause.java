package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

/**
 * Node pairing one WHEN condition with its THEN result, collected in lists by ASTCase and
 * ASTCaseWhenExpression.
 */
public class ASTWhenClause extends ASTExpression {
	/**
	 * Because the class extends ASTExpression, a clause type-checks anywhere an expression is
	 * accepted, even though only the CASE lists use it here.
	 */
	public ASTExpression whenExp;
	public ASTExpression thenExp;
	public ASTWhenClause(ASTExpression whenExp, ASTExpression thenExp) {
		this.whenExp = whenExp;
		this.thenExp = thenExp;
	}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
