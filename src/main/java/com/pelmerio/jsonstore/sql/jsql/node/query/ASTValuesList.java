/*
 * From-item holding an ASTMultiExpressionList, column names and an alias, all set in the
 * constructor; it does not extend ASTNode, so it has no _generate of its own.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTMultiExpressionList;

import java.util.List;

public class ASTValuesList implements ASTFromItem {
	
	public ASTMultiExpressionList exprList;
	public List<String> colNames;
	public String alias;
	
	public ASTValuesList(ASTMultiExpressionList exprList, List<String> colNames, String alias) {
		this.exprList = exprList;
		this.colNames = colNames;
		this.alias = alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	
}
