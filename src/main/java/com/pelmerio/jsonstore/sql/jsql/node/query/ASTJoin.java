/*
 * Describes one join as its kind, the from-item on the right and an ON expression; rendering is
 * left to the generator's ASTJoin overload.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.ASTNode;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTExpression;

public class ASTJoin extends ASTNode {
	
	/**
	 * Join kinds are plain values here; this class writes no text for them, so turning a kind into
	 * SQL happens in the generator.
	 */
	public enum Type { SIMPLE, JOIN, INNER, LEFT, LEFTSEMI, LEFTOUTER, RIGHT, RIGHTOUTER, FULL, FULLOUTER, NATURAL, CROSS }
	
	public Type type;
	public ASTFromItem right;
	public ASTExpression on;
	
	public ASTJoin(Type type, ASTFromItem right, ASTExpression on) {
		this.type = type;
		this.right = right;
		this.on = on;
	}

	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b, this);
	}


}
