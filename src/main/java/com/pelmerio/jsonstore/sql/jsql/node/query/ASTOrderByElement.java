/*
 * One ordering term: an expression with a direction and a nulls placement, written out by the
 * generator's ASTOrderByElement overload.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.ASTNode;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTExpression;

public class ASTOrderByElement extends ASTNode {
	
	/**
	 * DEFAULT is a third value beside FIRST and LAST; the text it produces, if any, is decided in
	 * the generator.
	 */
	public enum Nulls { DEFAULT, FIRST, LAST };
	
	public enum Order { ASC, DESC }
	
	public ASTExpression columnReference;
	public Order order;
	public Nulls nulls;

	public ASTOrderByElement(ASTExpression columnReference, Order order, Nulls nulls) {
		this.columnReference = columnReference;
		this.order = order;
		this.nulls = nulls;
	}

	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b, this);
	}

}
