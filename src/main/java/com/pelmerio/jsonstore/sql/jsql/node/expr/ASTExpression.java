/*
 * Base for expression nodes. It extends ASTSelectItem, so any expression can appear as a select
 * item. Its generate helper renders a child node and wraps it in parentheses when needed.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTSelectItem;

public abstract class ASTExpression extends ASTSelectItem {
	protected void generate(JSqlGenerator gen, JSqlBuilder b, ASTExpression n) throws JsonException {
		// Parentheses are added for every node except columns and literals, whatever the operator
		// precedence; for example, a child "a + b" prints as "(a + b)", while a bare column "a"
		// prints unchanged.
		if(needsParenthesis(n)) {
			b.append('(');
			n._generate(gen, b);
			b.append(')');
		} else {
			n._generate(gen, b);
		}
	}

	/**
	 * Declares JsonException but throws none itself, so overrides may throw it.
	 */
	protected boolean needsParenthesis(ASTExpression n) throws JsonException {
		if(n instanceof ASTColumn) {
			return false;
		}
		if(n instanceof ASTLiteral) {
			return false;
		}
		return true;
	}
}
