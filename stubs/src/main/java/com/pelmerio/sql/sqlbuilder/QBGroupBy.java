// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

/**
 * A GROUP BY item: a column of a table, or an expression when the table is null.
 */
public class QBGroupBy {
	private final QBField field;

	public QBGroupBy(QBTable table, String field) {
		this.field = new QBField(table, field);
	}
	public QBField getField() {
		return field;
	}
}
