/*
 * From-item made of a left from-item and one ASTJoin, so joins can nest: the join's right side is
 * itself an ASTFromItem and may be another ASTSubJoin.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.ASTNode;

public class ASTSubJoin extends ASTNode implements ASTFromItem {
	
	public ASTFromItem left;
	public ASTJoin join;
	/**
	 * Set only through setAlias and null until then.
	 */
	public String alias;
	
	public ASTSubJoin(ASTFromItem left, ASTJoin join) {
		this.left = left;
		this.join = join;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b,this);
	}


}
