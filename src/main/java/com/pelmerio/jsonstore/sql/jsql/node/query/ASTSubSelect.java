/*
 * Subquery node that is at once an expression, a from-item and an item list, so the same node can
 * be placed wherever any of those three types is expected. Like ASTSelect it carries with-items
 * and a body, and _generate delegates to the generator.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTExpression;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTItemList;

import java.util.List;

public class ASTSubSelect extends ASTExpression implements ASTFromItem, ASTItemList {
	
	public List<ASTWithItem> withItems;
	public ASTSelectBody selectBody;
	/**
	 * Not a constructor argument, so it stays null unless setAlias is called.
	 */
	public String alias;
	
	public ASTSubSelect(List<ASTWithItem> withItems, ASTSelectBody selectBody) {
		this.withItems = withItems;
		this.selectBody = selectBody;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b,this);		
	}
	

}
