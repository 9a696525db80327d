// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A join: the ON clause matches the fields pairwise, plus any extra condition.
 */
public class QBJoin {
	public enum Type {
		INNER, LEFTOUTER
	}

	private final QBTable table;
	private final Type type;
	private final QBField[] fields;
	private final QBField[] joinFields;
	private String extraCondition;
	private final List<QBCond> conds = new ArrayList<QBCond>();

	public QBJoin(QBTable table, Type type, QBField[] fields, QBField[] joinFields) {
		this.table = table;
		this.type = type;
		this.fields = fields;
		this.joinFields = joinFields;
	}
	public QBTable getTable() {
		return table;
	}
	public Type getType() {
		return type;
	}
	public QBField[] getFields() {
		return fields;
	}
	public QBField[] getJoinFields() {
		return joinFields;
	}
	/** Raw SQL added to the ON clause. */
	public void setExtraCondition(String extraCondition) {
		this.extraCondition = extraCondition;
	}
	public String getExtraCondition() {
		return extraCondition;
	}
	public void addCond(QBCond cond) {
		if(cond!=null) {
			conds.add(cond);
		}
	}
	public List<QBCond> getConds() {
		return conds;
	}
}
