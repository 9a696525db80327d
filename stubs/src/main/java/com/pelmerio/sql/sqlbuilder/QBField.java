// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

/**
 * A column of a table; without a table the name is used as given (a column or an expression).
 */
public class QBField {
	private final QBTable table;
	private final String name;

	public QBField(QBTable table, String name) {
		this.table = table;
		this.name = name;
	}
	public QBTable getTable() {
		return table;
	}
	public String getName() {
		return name;
	}
	@Override
	public String toString() {
		return table!=null ? table.getAliasOrName()+"."+name : name;
	}
}
