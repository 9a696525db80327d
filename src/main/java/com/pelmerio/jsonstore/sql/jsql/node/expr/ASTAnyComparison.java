/*
 * Node for an ANY or SOME comparison over a subselect, keeping which keyword was used. Output is
 * produced by the generator overload that takes this class.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTSubSelect;

public class ASTAnyComparison extends ASTExpression {
	public enum Type {
		ANY, SOME
	}
	/**
	 * The constructor stores this unchecked, so the generator must handle whichever enum value (or
	 * null) it receives.
	 */
	public Type type;
	public ASTSubSelect subselect;
	public ASTAnyComparison(Type type, ASTSubSelect sel) {
		this.type = type;
		subselect = sel;
	}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
