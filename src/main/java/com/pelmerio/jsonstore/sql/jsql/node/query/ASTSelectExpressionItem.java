/*
 * Select-list item holding one expression and an alias; because it extends ASTSelectItem, it can
 * sit in select lists, distinct-on lists and with-item column lists. Rendering is delegated to the
 * generator.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTExpression;

public class ASTSelectExpressionItem extends ASTSelectItem {
	
	public ASTExpression expression;
	public String alias;
	
	public ASTSelectExpressionItem(ASTExpression expression, String alias) {
		this.expression = expression;
		this.alias = alias;
	}
	
	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b,this);
	}


}
