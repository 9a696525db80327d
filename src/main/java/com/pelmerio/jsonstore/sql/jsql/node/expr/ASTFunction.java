/*
 * Node for a function call: the name, DISTINCT and ALL flags, and the argument list. The generator
 * overload for ASTFunction renders it.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTExpressionList;

public class ASTFunction extends ASTExpression {
	public String funcName;
	/**
	 * Set together with allParameters, since nothing stops both flags from being true at once; the
	 * generator decides what that produces.
	 */
	public boolean distinctParameters;
	public boolean allParameters;
	/**
	 * Holds the argument expressions; the constructor stores this reference without a null check.
	 */
	public ASTExpressionList parameters;
	public ASTFunction(String funcName, boolean distinctParameters, boolean allParameters, ASTExpressionList parameters) {
		this.funcName = funcName;
		this.distinctParameters = distinctParameters;
		this.allParameters = allParameters;
		this.parameters = parameters;
	}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
