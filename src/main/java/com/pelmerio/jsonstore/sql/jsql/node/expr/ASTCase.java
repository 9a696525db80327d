/*
 * Node for a CASE expression holding an optional switch operand, its WHEN clauses and an ELSE
 * result. Rendering is left to the generator overload that takes ASTCase.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

import java.util.List;

public class ASTCase extends ASTExpression {
	public ASTExpression switchExp;
	/**
	 * The caller's list is stored by reference, not copied, so later edits to that list show up in
	 * this node.
	 */
	public List<ASTWhenClause> whenClauses;
	public ASTExpression elseExp;
	public ASTCase(ASTExpression switchExp, List<ASTWhenClause> whenClauses, ASTExpression elseExp) {
		this.switchExp = switchExp;
		this.whenClauses = whenClauses;
		this.elseExp = elseExp;
	}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
