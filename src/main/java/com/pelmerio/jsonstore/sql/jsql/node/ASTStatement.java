/*
 * Abstract base for statement nodes; it adds nothing to ASTNode, so subclasses must still supply
 * _generate.
 */
package com.pelmerio.jsonstore.sql.jsql.node;

public abstract class ASTStatement extends ASTNode {
	protected ASTStatement() {}
}
