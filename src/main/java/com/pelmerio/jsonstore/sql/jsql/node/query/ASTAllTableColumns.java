/*
 * Select-list node tied to one ASTTable, which is given at construction and kept in a public
 * field.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.JsqlException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

public class ASTAllTableColumns extends ASTSelectItem {
	
	/**
	 * Stored as passed, with no null check in the constructor; callers may also reassign it later.
	 */
	public ASTTable table;
	
	public ASTAllTableColumns(ASTTable table) {
		this.table = table;
	}

	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		throw new JsqlException(null, "Not implemented");
	}


	
}
