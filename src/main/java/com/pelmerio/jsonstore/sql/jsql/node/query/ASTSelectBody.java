/*
 * Abstract base for a select body, extended by ASTPlainSelect and ASTSetOperationList.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.jsonstore.sql.jsql.node.ASTNode;

public abstract class ASTSelectBody extends ASTNode {
	

}
