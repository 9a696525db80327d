/*
 * Abstract base for select-list entries; the protected constructor limits creation to subclasses
 * and this package.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.jsonstore.sql.jsql.node.ASTNode;

public abstract class ASTSelectItem extends ASTNode {
	
	protected ASTSelectItem() {}


}
