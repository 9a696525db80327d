package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

/**
 * Node for an EXISTS test with a negation flag; the generator overload for ASTExists renders it.
 */
public class ASTExists extends ASTExpression {
	/**
	 * Typed as any expression rather than a subselect, so the constructor accepts operands that
	 * are not queries.
	 */
	public ASTExpression right;
	public boolean not;
	public ASTExists(ASTExpression right, boolean not) {
		this.right = right;
		this.not = not;
	}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
