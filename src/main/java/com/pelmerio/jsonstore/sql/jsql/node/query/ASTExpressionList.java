/*
 * Holds an ordered list of expressions and writes them through the builder, each one rendered by
 * its own _generate, with commas between them.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.ASTNode;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTExpression;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTItemList;

import java.util.Collections;
import java.util.List;

public class ASTExpressionList extends ASTNode implements ASTItemList {
	
	public List<ASTExpression> expressions;	
	
	public ASTExpressionList(List<ASTExpression> expressions) {
		this.expressions = expressions;
	}

	/**
	 * Collections.singletonList returns a fixed-size list, so adding or removing expressions on a
	 * list built this way throws UnsupportedOperationException.
	 */
	public ASTExpressionList(ASTExpression expression) {
		this.expressions = Collections.singletonList(expression);
	}
	
	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		// A comma goes before every expression but the first: three expressions a, b, c come out
		// as a,b,c with no spaces, and an empty list writes nothing.
		int sz = expressions.size();
		for(int i=0; i < sz; i++) {
			if(i >0) {
				b.append(',');
			}
			expressions.get(i)._generate(generator, b);
		}
	}


}
