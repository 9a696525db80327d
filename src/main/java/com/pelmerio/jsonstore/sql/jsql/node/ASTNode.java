/*
 * Abstract root of the query syntax tree: each concrete node implements _generate by handing
 * itself to a JSqlGenerator, which writes text into a JSqlBuilder.
 */
package com.pelmerio.jsonstore.sql.jsql.node;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

public abstract class ASTNode {
	protected ASTNode() {}
	
	public String getNodeString() {
		// Gives the runtime class's toString, so every subclass gets a label without overriding
		// this.
		return getClass().toString();
	}
	public abstract void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException;
}
