// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

import com.pelmerio.sql.drivers.DBDriver;

import java.sql.SQLException;
import java.util.List;

/**
 * Generates SQL text from the statement objects, in the dialect of a driver (SQLite: LIMIT/OFFSET
 * paging, FTS4 MATCH and rank(matchinfo(...))).
 */
public class SQLBuilder {

	private final DBDriver driver;

	public SQLBuilder(DBDriver driver) {
		this.driver = driver;
	}

	public String generateSelect(SQLSelect select) throws SQLException {
		StringBuilder b = new StringBuilder();
		appendSelect(b, select);
		return b.toString();
	}

	public String generateInsert(SQLInsert insert) throws SQLException {
		StringBuilder b = new StringBuilder("INSERT INTO ").append(insert.getTable().getName()).append(" (");
		List<String> columns = insert.getColumns();
		for(int i=0; i<columns.size(); i++) {
			b.append(i>0 ? "," : "").append(columns.get(i));
		}
		b.append(')');
		if(insert.getSelectValues()!=null) {
			b.append(' ');
			appendSelect(b, insert.getSelectValues());
		} else {
			if(!insert.isParameters()) {
				throw new SQLException("No values for the insert into "+insert.getTable().getName());
			}
			b.append(" VALUES (");
			for(int i=0; i<columns.size(); i++) {
				b.append(i>0 ? "," : "").append('?');
			}
			b.append(')');
		}
		return b.toString();
	}

	public String generateUpdate(SQLUpdate update) throws SQLException {
		StringBuilder b = new StringBuilder("UPDATE ").append(update.getTable().getName()).append(" SET ");
		List<String> columns = update.getColumns();
		for(int i=0; i<columns.size(); i++) {
			b.append(i>0 ? "," : "").append(columns.get(i)).append("=?");
		}
		appendWhere(b, update.getConds());
		return b.toString();
	}

	public String generateDelete(SQLDelete delete) throws SQLException {
		StringBuilder b = new StringBuilder("DELETE FROM ").append(delete.getTable().getName());
		appendWhere(b, delete.getConds());
		return b.toString();
	}


	// SELECT

	protected void appendSelect(StringBuilder b, SQLSelect s) throws SQLException {
		if(s.with!=null) {
			QBWith w = s.with;
			b.append(w.isRecursive() ? "WITH RECURSIVE " : "WITH ").append(w.getName()).append(" AS (");
			appendSelect(b, w.getSelect());
			b.append(") ");
		}
		if(s instanceof SQLSelectUnion) {
			SQLSelectUnion u = (SQLSelectUnion)s;
			for(int i=0; i<u.selects.size(); i++) {
				if(i>0) {
					b.append(u.all ? " UNION ALL " : " UNION ");
				}
				SQLSelect m = u.selects.get(i);
				// A compound member cannot carry its own ORDER BY/LIMIT/WITH: wrap it
				if(m instanceof SQLSelectUnion || m.with!=null || !m.orderBy.isEmpty() || m.limit!=null || m.offset!=null) {
					b.append("SELECT * FROM (");
					appendSelect(b, m);
					b.append(')');
				} else {
					appendSelect(b, m);
				}
			}
		} else {
			appendSimpleSelect(b, s);
		}
		appendOrderLimit(b, s);
	}

	private void appendSimpleSelect(StringBuilder b, SQLSelect s) throws SQLException {
		b.append(s.distinct ? "SELECT DISTINCT " : "SELECT ");
		if(s.items.isEmpty()) {
			b.append('*');
		}
		for(int i=0; i<s.items.size(); i++) {
			SQLSelect.Item it = s.items.get(i);
			if(i>0) {
				b.append(',');
			}
			switch(it.kind) {
				case SQLSelect.Item.FIELD:
				case SQLSelect.Item.JSON:		appendOperand(b, it.value, false); break;
				case SQLSelect.Item.FORMULA:	b.append((String)it.value); break;
				case SQLSelect.Item.LITERAL:	appendOperand(b, it.value, true); break;
				case SQLSelect.Item.ALL:		b.append('*'); break;
				case SQLSelect.Item.FTRANK:		appendFtRank(b, (QBField)it.value, it.query); break;
			}
			if(it.alias!=null) {
				b.append(" AS ").append(it.alias);
			}
		}
		if(!s.tables.isEmpty()) {
			b.append(" FROM ");
			for(int i=0; i<s.tables.size(); i++) {
				if(i>0) {
					b.append(',');
				}
				appendTable(b, s.tables.get(i));
			}
		}
		for(QBJoin j: s.joins) {
			b.append(j.getType()==QBJoin.Type.LEFTOUTER ? " LEFT OUTER JOIN " : " INNER JOIN ");
			appendTable(b, j.getTable());
			b.append(" ON ");
			QBField[] f1 = j.getFields();
			QBField[] f2 = j.getJoinFields();
			if(f1.length!=f2.length) {
				throw new SQLException("The join on "+j.getTable().getAliasOrName()+" has unmatched fields");
			}
			for(int i=0; i<f1.length; i++) {
				b.append(i>0 ? " AND " : "").append(f1[i]).append('=').append(f2[i]);
			}
			if(j.getExtraCondition()!=null) {
				b.append(" AND (").append(j.getExtraCondition()).append(')');
			}
			for(QBCond c: j.getConds()) {
				b.append(" AND ");
				appendCond(b, c);
			}
		}
		appendWhere(b, s.getConds());
		if(!s.groupBy.isEmpty()) {
			b.append(" GROUP BY ");
			for(int i=0; i<s.groupBy.size(); i++) {
				b.append(i>0 ? "," : "").append(s.groupBy.get(i));
			}
		}
	}

	private void appendTable(StringBuilder b, QBTable t) throws SQLException {
		if(t instanceof QBSelect) {
			b.append('(');
			appendSelect(b, ((QBSelect)t).getSelect());
			b.append(')');
		} else {
			b.append(t.getName());
		}
		if(t.getAlias()!=null && !t.getAlias().isEmpty()) {
			b.append(' ').append(t.getAlias());
		}
	}

	private void appendOrderLimit(StringBuilder b, SQLSelect s) throws SQLException {
		if(!s.orderBy.isEmpty()) {
			b.append(" ORDER BY ");
			for(int i=0; i<s.orderBy.size(); i++) {
				QBOrder o = s.orderBy.get(i);
				b.append(i>0 ? "," : "").append(o.getExpression());
				if(o.getDirection()==QBOrder.Direction.DESCENDING) {
					b.append(" DESC");
				}
				switch(o.getNullHandling()) {
					case FIRST:	b.append(" NULLS FIRST"); break;
					case LAST:	b.append(" NULLS LAST"); break;
					default:	break;
				}
			}
		}
		if(s.limit!=null || s.offset!=null) {
			if(driver.getSelectLimitSupport()==DBDriver.SelectLimitSupport.NONE) {
				throw new SQLException("LIMIT/OFFSET is not supported by the database "+driver.getDatabaseType());
			}
			b.append(" LIMIT ");
			if(s.limit!=null) {
				appendOperand(b, s.limit, true);
			} else {
				b.append("-1");
			}
			if(s.offset!=null) {
				b.append(" OFFSET ");
				appendOperand(b, s.offset, true);
			}
		}
	}

	private void appendFtRank(StringBuilder b, QBField field, Object query) throws SQLException {
		if(driver.getDatabaseType()!=DBDriver.DbType.SQLITE) {
			throw new SQLException("Full text ranking is not supported by the database "+driver.getDatabaseType());
		}
		// FTS4: matchinfo() takes the hidden column named as the table; rank() is registered on
		// each connection by rdbc.sqlite.SQLite
		b.append("rank(matchinfo(").append(field.getTable().getName()).append("))");
	}


	// Conditions

	private void appendWhere(StringBuilder b, List<QBCond> conds) throws SQLException {
		if(!conds.isEmpty()) {
			b.append(" WHERE ");
			for(int i=0; i<conds.size(); i++) {
				if(i>0) {
					b.append(" AND ");
				}
				appendCond(b, conds.get(i));
			}
		}
	}

	protected void appendCond(StringBuilder b, QBCond c) throws SQLException {
		if(c instanceof QBCond.Compare) {
			QBCond.Compare cc = (QBCond.Compare)c;
			appendOperand(b, cc.left, false);
			if(cc.right==null && cc instanceof QBCond.Eq) {
				b.append(" IS NULL");
			} else if(cc.right==null && cc instanceof QBCond.Ne) {
				b.append(" IS NOT NULL");
			} else {
				b.append(cc.op);
				appendOperand(b, cc.right, true);
			}
		} else if(c instanceof QBCond.In) {
			QBCond.In in = (QBCond.In)c;
			appendOperand(b, in.left, false);
			b.append(in.not ? " NOT IN (" : " IN (");
			if(in.values instanceof SQLSelect) {
				appendSelect(b, (SQLSelect)in.values);
			} else if(in.values instanceof Iterable) {
				boolean first = true;
				for(Object v: (Iterable<?>)in.values) {
					if(!first) {
						b.append(',');
					}
					appendOperand(b, v, true);
					first = false;
				}
			} else {
				appendOperand(b, in.values, true);
			}
			b.append(')');
		} else if(c instanceof QBCond.Exists) {
			QBCond.Exists e = (QBCond.Exists)c;
			b.append(e.not ? "NOT EXISTS (" : "EXISTS (");
			appendSelect(b, e.select);
			b.append(')');
		} else if(c instanceof QBCond.IsNull) {
			appendOperand(b, ((QBCond.IsNull)c).left, false);
			b.append(" IS NULL");
		} else if(c instanceof QBCond.Raw) {
			b.append('(').append(((QBCond.Raw)c).sql).append(')');
		} else if(c instanceof QBCond.FtSearch) {
			QBCond.FtSearch f = (QBCond.FtSearch)c;
			if(driver.getDatabaseType()!=DBDriver.DbType.SQLITE) {
				throw new SQLException("Full text search is not supported by the database "+driver.getDatabaseType());
			}
			b.append('(');
			appendOperand(b, f.field, false);
			b.append(" MATCH ");
			appendOperand(b, f.query, true);
			b.append(')');
		} else if(c instanceof QBCond.CondList) {
			List<QBCond> l = ((QBCond.CondList)c).getConds();
			boolean or = c instanceof QBCond.Or;
			if(l.isEmpty()) {
				b.append(or ? "(1=0)" : "(1=1)");
				return;
			}
			b.append('(');
			for(int i=0; i<l.size(); i++) {
				if(i>0) {
					b.append(or ? " OR " : " AND ");
				}
				appendCond(b, l.get(i));
			}
			b.append(')');
		} else {
			throw new SQLException("Unknown condition "+c);
		}
	}

	/**
	 * Appends an operand; with asValue a String is a quoted literal, otherwise a raw expression.
	 */
	protected void appendOperand(StringBuilder b, Object v, boolean asValue) throws SQLException {
		if(v==null) {
			b.append("NULL");
		} else if(v instanceof QBField || v instanceof QBNamedParam) {
			b.append(v);
		} else if(v instanceof SQLSelect) {
			b.append('(');
			appendSelect(b, (SQLSelect)v);
			b.append(')');
		} else if(v instanceof Character && (Character)v=='?') {
			b.append('?');
		} else if(v instanceof Boolean) {
			b.append((Boolean)v ? '1' : '0');
		} else if(v instanceof Number) {
			b.append(v);
		} else if(v instanceof String && !asValue) {
			b.append((String)v);
		} else {
			b.append('\'').append(v.toString().replace("'", "''")).append('\'');
		}
	}
}
