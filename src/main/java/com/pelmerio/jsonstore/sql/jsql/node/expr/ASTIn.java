/*
 * Node for an IN test whose left side is either one expression or an item list, with an item list
 * on the right. The generator overload for ASTIn renders it.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

public class ASTIn extends ASTExpression {
	public ASTExpression leftExpression;
	/**
	 * The constructor does not enforce that exactly one of leftExpression and leftList is set.
	 */
	public ASTItemList leftList;
	public ASTItemList rightList;
	/**
	 * True selects the NOT IN form.
	 */
	public boolean not;
	public ASTIn(ASTExpression leftExpression, ASTItemList leftList, ASTItemList rightList, boolean not) {
		this.leftExpression = leftExpression;
		this.leftList = leftList;
		this.rightList = rightList;
		this.not = not;
	}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
