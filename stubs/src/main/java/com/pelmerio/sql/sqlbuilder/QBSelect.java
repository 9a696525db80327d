// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

/**
 * A sub-select used as a table: FROM (SELECT ...) alias.
 */
public class QBSelect extends QBTable {
	private final SQLSelect select;

	public QBSelect(SQLSelect select) {
		this(select, null);
	}
	public QBSelect(SQLSelect select, String alias) {
		super(null, alias);
		this.select = select;
	}
	public SQLSelect getSelect() {
		return select;
	}
}
