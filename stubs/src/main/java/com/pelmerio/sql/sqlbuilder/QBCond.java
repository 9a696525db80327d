// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A condition. Left operands are a QBField or a raw SQL expression (String). Right operands are a
 * QBField, a QBNamedParam (:name), the char '?' (a positional parameter), a sub-select, null, or a
 * value (a String becomes a quoted literal).
 */
public abstract class QBCond {

	/** Binary comparison. */
	public static abstract class Compare extends QBCond {
		final Object left;
		final String op;
		final Object right;
		protected Compare(Object left, String op, Object right) {
			this.left = left;
			this.op = op;
			this.right = right;
		}
	}
	public static class Eq extends Compare {
		public Eq(Object left, Object right) {
			super(left, "=", right);
		}
	}
	public static class Ne extends Compare {
		public Ne(Object left, Object right) {
			super(left, "<>", right);
		}
	}
	public static class Lt extends Compare {
		public Lt(Object left, Object right) {
			super(left, "<", right);
		}
	}
	public static class Le extends Compare {
		public Le(Object left, Object right) {
			super(left, "<=", right);
		}
	}
	public static class Gt extends Compare {
		public Gt(Object left, Object right) {
			super(left, ">", right);
		}
	}
	public static class Ge extends Compare {
		public Ge(Object left, Object right) {
			super(left, ">=", right);
		}
	}
	public static class Like extends Compare {
		public Like(Object left, Object right) {
			super(left, " LIKE ", right);
		}
	}

	/** left IN (values), values being an array, an Iterable or a SQLSelect. */
	public static class In extends QBCond {
		final Object left;
		final Object values;
		final boolean not;
		public In(Object left, Object values) {
			this(left, values, false);
		}
		In(Object left, Object values, boolean not) {
			this.left = left;
			this.values = values instanceof Object[] ? Arrays.asList((Object[])values) : values;
			this.not = not;
		}
	}
	public static class NotIn extends In {
		public NotIn(Object left, Object values) {
			super(left, values, true);
		}
	}

	public static class Exists extends QBCond {
		final SQLSelect select;
		final boolean not;
		public Exists(SQLSelect select) {
			this(select, false);
		}
		Exists(SQLSelect select, boolean not) {
			this.select = select;
			this.not = not;
		}
	}
	public static class NotExists extends Exists {
		public NotExists(SQLSelect select) {
			super(select, true);
		}
	}

	public static class IsNull extends QBCond {
		final Object left;
		public IsNull(Object left) {
			this.left = left;
		}
	}

	/** Raw SQL, used as given. */
	public static class Raw extends QBCond {
		final String sql;
		public Raw(String sql) {
			this.sql = sql;
		}
	}

	/** Full-text search of a query (a value or a QBNamedParam) in a column. */
	public static class FtSearch extends QBCond {
		final Object field;
		final Object query;
		public FtSearch(Object field, Object query) {
			this.field = field;
			this.query = query;
		}
	}

	/** A list of conditions; null conditions are ignored. */
	public static abstract class CondList extends QBCond {
		final List<QBCond> conds = new ArrayList<QBCond>();
		protected CondList(QBCond[] conds) {
			if(conds!=null) {
				for(QBCond c: conds) {
					addCond(c);
				}
			}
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
	/** All the conditions; an empty And is true. */
	public static class And extends CondList {
		public And() {
			super(null);
		}
		public And(QBCond[] conds) {
			super(conds);
		}
	}
	/** Any of the conditions; an empty Or is false. */
	public static class Or extends CondList {
		public Or() {
			super(null);
		}
		public Or(QBCond[] conds) {
			super(conds);
		}
	}
}
