// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

/**
 * DELETE FROM table WHERE ...
 */
public class SQLDelete extends SQLStatementCondition {
	private final QBTable table;

	public SQLDelete(String tableName) {
		this.table = new QBTable(tableName, null);
	}
	@Override
	public QBTable getTable() {
		return table;
	}
}
