// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * UPDATE table SET column=?,... WHERE ...
 */
public class SQLUpdate extends SQLStatementCondition {
	private final QBTable table;
	private final List<String> columns = new ArrayList<String>();

	public SQLUpdate(String tableName) {
		this.table = new QBTable(tableName, null);
	}
	@Override
	public QBTable getTable() {
		return table;
	}
	/** A column set from a '?' parameter. */
	public void addColumn(String name) {
		columns.add(name);
	}
	/** A JSON column set from a '?' parameter. */
	public void addColumnJson(String name) {
		columns.add(name);
	}
	public List<String> getColumns() {
		return columns;
	}
}
