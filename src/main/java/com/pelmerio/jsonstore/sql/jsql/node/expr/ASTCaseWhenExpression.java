/*
 * Node with the same shape as ASTCase, but a separate class, so the generator can give it its own
 * overload. Its ELSE field is named elseEx.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

import java.util.List;

public class ASTCaseWhenExpression extends ASTExpression {
	public ASTExpression switchExp;
	/**
	 * Stored by reference; changes the caller makes to this list afterwards are visible here.
	 */
	public List<ASTWhenClause> whenClauses;
	public ASTExpression elseEx;
	public ASTCaseWhenExpression(ASTExpression switchExp, List<ASTWhenClause> whenClauses, ASTExpression elseEx) {
		this.switchExp = switchExp;
		this.whenClauses = whenClauses;
		this.elseEx = elseEx;
	}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
