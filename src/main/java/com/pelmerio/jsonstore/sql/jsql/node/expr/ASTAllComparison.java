/*
 * Node holding the subselect of an ALL comparison; _generate calls back into the generator, and
 * Java overload resolution picks the overload taking ASTAllComparison.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTSubSelect;

public class ASTAllComparison extends ASTExpression {
	/**
	 * Stored as given, without a null check.
	 */
	public ASTSubSelect subselect;
	public ASTAllComparison(ASTSubSelect sel) {
		subselect = sel;
	}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
