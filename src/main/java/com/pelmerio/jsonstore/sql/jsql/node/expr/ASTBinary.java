/*
 * Node for a two-operand operator, pairing an Op with left and right subtrees. Text comes from the
 * generator overload for ASTBinary, which can wrap children through ASTExpression.generate.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

public class ASTBinary extends ASTExpression {
	public enum Op {
		/**
		 * One enum spans logical, comparison, LIKE, concatenation, bitwise and arithmetic
		 * operators; the order of the constants carries no meaning in the code shown.
		 */
		OR, AND, EQ, NE, LT, LE, GT, GE, LIKE, CONCAT, BINOR, BINAND, BINXOR, ADD, SUB, MUL, DIV, MOD
	}
	public Op op;
	public ASTExpression left, right;
	public ASTBinary(Op op, ASTExpression left, ASTExpression right) {
		this.op = op;
		this.left = left;
		this.right = right;
	}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
