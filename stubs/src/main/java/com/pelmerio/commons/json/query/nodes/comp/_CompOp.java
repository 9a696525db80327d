// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes._UnaryOp;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Compares the value passed in (a field value) with the value of its child node (the operand).
 * When the field value is an array, the comparison holds if it holds for the array or for one
 * of its elements. Numbers compare by value; a string compared with a number is read as an ISO
 * 8601 date (epoch milliseconds); strings compare ignoring case when isIgnoreCase().
 */
public abstract class _CompOp extends _UnaryOp {
	private boolean ignoreCase;

	public _CompOp(Node node, boolean ignoreCase) {
		super(node);
		this.ignoreCase = ignoreCase;
	}
	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	@Override
	public Object execute(QueryContext queryContext, Object value) throws JsonException {
		Object operand = getNode()!=null ? getNode().execute(queryContext,value) : null;
		return matches(value,operand);
	}

	protected boolean matches(Object value, Object operand) throws JsonException {
		if(test(value,operand)) {
			return true;
		}
		if(value instanceof List) {
			for(Object v: (List<?>)value) {
				if(test(v,operand)) {
					return true;
				}
			}
		}
		return false;
	}

	protected abstract boolean test(Object value, Object operand) throws JsonException;

	/**
	 * Returns <0, 0 or >0, or null when the values cannot be compared. Two nulls are equal.
	 */
	protected Integer compare(Object a, Object b) {
		a = normalize(a);
		b = normalize(b);
		if(a==null || b==null) {
			return a==b ? 0 : null;
		}
		if(a instanceof Number && b instanceof String) {
			b = dateMillis((String)b);
		} else if(a instanceof String && b instanceof Number) {
			a = dateMillis((String)a);
		}
		if(a instanceof Number && b instanceof Number) {
			return Double.compare(((Number)a).doubleValue(),((Number)b).doubleValue());
		}
		if(a instanceof String && b instanceof String) {
			return ignoreCase ? ((String)a).compareToIgnoreCase((String)b) : ((String)a).compareTo((String)b);
		}
		if(a instanceof Boolean && b instanceof Boolean) {
			return Boolean.compare((Boolean)a,(Boolean)b);
		}
		return a!=null && a.equals(b) ? 0 : null;
	}

	protected boolean isEqual(Object a, Object b) {
		Integer c = compare(a,b);
		return c!=null && c==0;
	}

	/**
	 * The string to test with the string operators, lower-cased when ignoring case.
	 */
	protected String toTestString(Object v) {
		if(!(v instanceof String)) {
			return null;
		}
		return ignoreCase ? ((String)v).toLowerCase() : (String)v;
	}

	private static Object normalize(Object v) {
		if(v instanceof Date) return ((Date)v).getTime();
		if(v instanceof Calendar) return ((Calendar)v).getTimeInMillis();
		return v;
	}
	private static Object dateMillis(String s) {
		try {
			Date d = JsonUtil.stringToDate(s);
			return d!=null ? d.getTime() : null;
		} catch(Exception ex) {
			return null; // Not a date: not comparable with a number
		}
	}

	@Override
	protected String nodeDebugExtra() {
		return String.valueOf(getNode());
	}
}
