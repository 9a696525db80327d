package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

/**
 * Node for a constant: an enum kind plus the value kept as text.
 */
public class ASTLiteral extends ASTExpression {
	public enum Type {
		NULL, STRING, INTEGER, DECIMAL
	}
	public Type type;
	/**
	 * Left unparsed even for INTEGER and DECIMAL, so the generator gets the value exactly as it
	 * was read.
	 */
	public String value;
	public ASTLiteral(Type t, String v) {
		type = t;
		value = v;
	}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
