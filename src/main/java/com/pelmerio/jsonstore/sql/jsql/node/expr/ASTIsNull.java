/*
 * Node for an IS NULL test on one operand; when the flag is true, it is the negated IS NOT NULL
 * form.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

public class ASTIsNull extends ASTExpression {
	public ASTExpression left;
	public boolean not;
	public ASTIsNull(ASTExpression left, boolean not) {
		this.left = left;
		this.not = not;
	}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
