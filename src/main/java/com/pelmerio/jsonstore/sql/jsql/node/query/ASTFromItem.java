/*
 * Type of a join's right side and of a plain select's source; every implementer shown here stores
 * the alias passed to setAlias.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

public interface ASTFromItem {
		
	public void setAlias(String table);

}
