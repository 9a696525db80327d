/*
 * Top-level select statement made of with-items and a select body. The body is typed
 * ASTSelectBody, whose shown subclasses are ASTPlainSelect and ASTSetOperationList; _generate
 * delegates to the generator.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.ASTStatement;

import java.util.List;

public class ASTSelect extends ASTStatement {
	
	public List<ASTWithItem> withItems;
	public ASTSelectBody selectBody;
	
	public ASTSelect(List<ASTWithItem> withItems, ASTSelectBody selectBody) {
		this.withItems = withItems;
		this.selectBody = selectBody;
	}

	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b, this);
	}

	
}
