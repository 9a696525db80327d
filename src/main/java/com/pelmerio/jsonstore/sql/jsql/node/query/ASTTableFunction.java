/*
 * From-item wrapping an ASTFunction with an alias. Unlike ASTTable and ASTSubSelect, it takes the
 * alias in the constructor, and a later setAlias call overwrites that value; _generate delegates
 * to the generator's ASTTableFunction overload.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.ASTNode;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTFunction;

public class ASTTableFunction extends ASTNode implements ASTFromItem {
	
	public ASTFunction function;
	public String alias;
	
	public ASTTableFunction(ASTFunction function, String alias) {
		this.function = function;
		this.alias = alias;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b,this);		
	}

	
}
