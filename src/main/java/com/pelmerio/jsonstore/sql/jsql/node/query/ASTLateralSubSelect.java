/*
 * Wraps an ASTSubSelect as a from-item; the alias is not a constructor argument and stays null
 * until setAlias is called.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.ASTNode;

public class ASTLateralSubSelect extends ASTNode implements ASTFromItem {
	
	/**
	 * The wrapped subquery has its own alias field, which is separate from this node's alias.
	 */
	public ASTSubSelect subSelect;
	public String alias;
	
	public ASTLateralSubSelect(ASTSubSelect subSelect) {
		this.subSelect = subSelect;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b, this);
	}

	
}
