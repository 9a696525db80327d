/*
 * Node for a named query parameter; it stores only the name, and the generator overload decides
 * how it is written.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

public class ASTNamedParameter extends ASTExpression {
	public String name;
	public ASTNamedParameter(String name) {
		this.name = name;
	}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
