// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

/**
 * A common table expression: WITH [RECURSIVE] name AS (select). The fields only document the
 * columns the CTE provides: the generated SQL takes the column names of the select.
 */
public class QBWith {
	private final QBTable table;
	private boolean recursive;
	private String[] fields;
	private SQLSelect select;

	public QBWith(String name) {
		this.table = new QBTable(name, null);
	}
	public String getName() {
		return table.getName();
	}
	public boolean isRecursive() {
		return recursive;
	}
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}
	public void setFields(String[] fields) {
		this.fields = fields;
	}
	public QBField[] getFields(String... names) {
		return table.getFields(names);
	}
	public SQLSelect getSelect() {
		return select;
	}
	public void setSelect(SQLSelect select) {
		this.select = select;
	}
}
