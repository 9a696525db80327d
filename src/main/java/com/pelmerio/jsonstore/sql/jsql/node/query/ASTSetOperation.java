/*
 * Base node for set operations, holding an operand select body and a bracket flag. The protected
 * no-argument constructor, reached implicitly by ASTExcept, ASTIntersect and ASTUnion, leaves
 * selectBody null and bracket false.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.ASTNode;

public class ASTSetOperation extends ASTNode {
	
	public ASTSelectBody selectBody;
	public boolean bracket;
	
	protected ASTSetOperation() {}
	
	public ASTSetOperation(ASTSelectBody selectBody, boolean bracket) {
		this.selectBody = selectBody;
		this.bracket = bracket;
	}

	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b,this);
	}


}
