/*
 * Holds several expression lists, one per row, as one select item; it renders through its own
 * generator overload.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTExpressionList;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTSelectItem;

import java.util.ArrayList;
import java.util.List;

/**
 * It extends ASTSelectItem, not ASTExpression, so it cannot be passed to ASTExpression.generate
 * and gets no automatic parentheses.
 */
public class ASTMultiExpressionList extends ASTSelectItem {
	/**
	 * Starts as an empty mutable list that callers fill after construction.
	 */
	public List<ASTExpressionList> list = new ArrayList<ASTExpressionList>();
	public ASTMultiExpressionList() {}
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
