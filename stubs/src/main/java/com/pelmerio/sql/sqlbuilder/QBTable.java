// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

/**
 * A table of a statement, with an optional alias.
 */
public class QBTable {
	private final String name;
	private final String alias;

	public QBTable(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}
	public String getName() {
		return name;
	}
	public String getAlias() {
		return alias;
	}
	/** The name that qualifies the columns: the alias, or else the table name. */
	public String getAliasOrName() {
		return alias!=null && !alias.isEmpty() ? alias : name;
	}
	public QBField getField(String name) {
		return new QBField(this, name);
	}
	public QBField[] getFields(String... names) {
		QBField[] fields = new QBField[names.length];
		for(int i=0; i<names.length; i++) {
			fields[i] = getField(names[i]);
		}
		return fields;
	}
}
