// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.ddl;

/**
 * An index; a name starting with '$' is prefixed by the table name ("$I1" on T gives T_I1).
 */
public class MetaIndex {
	private final String name;
	private final String[] columns;
	private final boolean unique;

	public MetaIndex(String name, String[] columns, boolean unique) {
		this.name = name;
		this.columns = columns;
		this.unique = unique;
	}
	public String getName() {
		return name;
	}
	public String[] getColumns() {
		return columns;
	}
	public boolean isUnique() {
		return unique;
	}
}
