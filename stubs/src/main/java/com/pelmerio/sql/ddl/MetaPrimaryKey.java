// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.ddl;

public class MetaPrimaryKey {
	private final String[] columns;

	public MetaPrimaryKey(String[] columns) {
		this.columns = columns;
	}
	public String[] getColumns() {
		return columns;
	}
}
