// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * INSERT INTO table (columns) VALUES (?,...), or with the values of a SELECT.
 */
public class SQLInsert {
	private final QBTable table;
	private final boolean parameters;
	private final List<String> columns = new ArrayList<String>();
	private SQLSelect selectValues;

	/**
	 * @param parameters the values are '?' parameters, one per column
	 */
	public SQLInsert(String tableName, boolean parameters) {
		this.table = new QBTable(tableName, null);
		this.parameters = parameters;
	}
	public QBTable getTable() {
		return table;
	}
	public boolean isParameters() {
		return parameters;
	}
	public void addColumn(String name) {
		columns.add(name);
	}
	public void addColumnJson(String name) {
		columns.add(name);
	}
	public List<String> getColumns() {
		return columns;
	}
	/** Takes the values from a SELECT with one field per column. */
	public void setSelectValues(SQLSelect selectValues) {
		this.selectValues = selectValues;
	}
	public SQLSelect getSelectValues() {
		return selectValues;
	}
}
