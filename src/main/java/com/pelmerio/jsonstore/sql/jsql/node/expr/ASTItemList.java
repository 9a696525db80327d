/*
 * Marker interface with no methods; it types the values allowed on the sides of ASTIn.
 */
package com.pelmerio.jsonstore.sql.jsql.node.expr;

public interface ASTItemList {
}
