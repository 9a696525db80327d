/*
 * From-item holding a database name and a store name taken from the constructor, plus an alias
 * that stays null until setAlias is called; the generator's ASTTable overload turns these into
 * text.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.ASTNode;

public class ASTTable extends ASTNode implements ASTFromItem {
	
	public String database;
	public String store;
	public String alias;
	
	public ASTTable(String database, String store) {
		this.database = database;
		this.store = store;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b,this);		
	}

	
}
