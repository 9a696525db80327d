/*
 * Field column node of a JSQL expression tree, holding a table alias, a name and a type as given
 * by the parser.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

/**
 * Field column (@name), optionally qualified by a table alias.
 */
public class ASTColumnField extends ASTColumn {
	public String table;
	public String name;
	public String type;
	public ASTColumnField(String table, String name, String type) {
		this.table = table;
		this.name = name;
		this.type = type;
	}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		// The static type of `this` picks the generator overload for field columns.
		gen._generate(b, this);
	}
}
