// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;

import java.util.List;
import java.util.Map;

/**
 * A node of a parsed query or extraction tree. execute() computes the node's value for the
 * given input value (the JSON being tested, or a field value for comparison nodes).
 */
public abstract class Node {

	public abstract Object execute(QueryContext queryContext, Object value) throws JsonException;

	public boolean executeBoolean(QueryContext queryContext, Object value) throws JsonException {
		return isTrue(execute(queryContext,value));
	}

	/**
	 * In an extraction, true when the node's object result is merged into the enclosing object
	 * instead of being set under its name.
	 */
	public boolean shouldMerge() {
		return false;
	}

	/**
	 * JSON truth: null, false, 0 and "" are false; empty arrays and objects too.
	 */
	public static boolean isTrue(Object v) {
		if(v==null) return false;
		if(v instanceof Boolean) return (Boolean)v;
		if(v instanceof Number) return ((Number)v).doubleValue()!=0;
		if(v instanceof String) return !((String)v).isEmpty();
		if(v instanceof List) return !((List<?>)v).isEmpty();
		if(v instanceof Map) return !((Map<?,?>)v).isEmpty();
		return true;
	}

	protected String nodeDebugExtra() {
		return null;
	}

	@Override
	public String toString() {
		String extra = nodeDebugExtra();
		return extra!=null ? getClass().getSimpleName()+"("+extra+")" : getClass().getSimpleName();
	}
}
