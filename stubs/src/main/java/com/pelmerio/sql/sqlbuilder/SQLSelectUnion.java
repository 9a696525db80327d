// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A UNION [ALL] of selects; its own ORDER BY, LIMIT and OFFSET apply to the whole union.
 */
public class SQLSelectUnion extends SQLSelect {
	final List<SQLSelect> selects = new ArrayList<SQLSelect>();
	final boolean all;

	public SQLSelectUnion(boolean all) {
		this.all = all;
	}
	public SQLSelectUnion(SQLSelect first, boolean all) {
		this(all);
		addSelect(first);
	}
	public void addSelect(SQLSelect select) {
		selects.add(select);
	}
}
