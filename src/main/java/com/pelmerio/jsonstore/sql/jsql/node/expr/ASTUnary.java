package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

/**
 * Node for a prefix operator, either NOT or MINUS, applied to one operand; the generator overload
 * for ASTUnary renders it.
 */
public class ASTUnary extends ASTExpression {
	public enum Op {
		NOT, MINUS
	};
	public Op op;
	/**
	 * Stored unchecked; when a generator wraps it through ASTExpression.generate, it gains
	 * parentheses unless it is a column or a literal.
	 */
	public ASTExpression exp;
	public ASTUnary(Op op, ASTExpression exp) {
		this.op = op;
		this.exp = exp;
	}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
