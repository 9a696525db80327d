/*
 * Base type for column references; the factory picks the subclass by prefix: "$x" gives
 * ASTColumnPath, "@x" ASTColumnField, anything else ASTColumnName.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

public abstract class ASTColumn extends ASTExpression {
	public static ASTColumn createColumn(String table, String name, String alias) {
		if(name.startsWith("$")) {
			return new ASTColumnPath(table, name, alias);
		} else if(name.startsWith("@")) {
			return new ASTColumnField(table, name, alias);
		} else {
			return new ASTColumnName(table, name, alias);
		}
	}
	protected ASTColumn() {}
}
