// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

/**
 * An ORDER BY item.
 */
public class QBOrder {
	public enum Direction {
		ASCENDING, DESCENDING
	}
	public enum NullHandling {
		NONE, FIRST, LAST
	}

	private final String expression;
	private final Direction direction;
	private final NullHandling nullHandling;

	public QBOrder(String expression, Direction direction, NullHandling nullHandling) {
		this.expression = expression;
		this.direction = direction!=null ? direction : Direction.ASCENDING;
		this.nullHandling = nullHandling!=null ? nullHandling : NullHandling.NONE;
	}
	public String getExpression() {
		return expression;
	}
	public Direction getDirection() {
		return direction;
	}
	public NullHandling getNullHandling() {
		return nullHandling;
	}
}
