/*
 * Node for a BETWEEN test holding three operands and a negation flag; _generate hands it to the
 * generator overload for ASTBetween, which sets the output order.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

public class ASTBetween extends ASTExpression {
	/**
	 * Kept in constructor argument order; nothing here checks which one is the tested value or the
	 * bounds.
	 */
	public ASTExpression exp1, exp2, exp3;
	/**
	 * True marks the negated NOT BETWEEN form.
	 */
	public boolean not;
	public ASTBetween(ASTExpression exp1, ASTExpression exp2, ASTExpression exp3, boolean not) {
		this.exp1 = exp1;
		this.exp2 = exp2;
		this.exp3 = exp3;
		this.not = not;
	}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
