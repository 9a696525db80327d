// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement with a WHERE clause: the conditions are joined with AND, in the order added.
 */
public abstract class SQLStatementCondition {
	private final List<QBCond> conds = new ArrayList<QBCond>();

	/** A null condition is ignored. */
	public void addCond(QBCond cond) {
		if(cond!=null) {
			conds.add(cond);
		}
	}
	public List<QBCond> getConds() {
		return conds;
	}
	/** The main table of the statement. */
	public abstract QBTable getTable();
}
