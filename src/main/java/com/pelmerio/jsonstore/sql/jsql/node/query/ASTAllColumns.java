/*
 * Select-list node with no fields that extends ASTSelectItem; its only constructor takes no
 * arguments, so every instance carries the same empty state.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.JsqlException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

public class ASTAllColumns extends ASTSelectItem {
	
	public ASTAllColumns() {}

	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		throw new JsqlException(null, "Not implemented");
	}


	
}
