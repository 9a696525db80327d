// Stand-in for the maker's library, written from its callers.
package com.pelmerio.rdbc.utils;

/**
 * A SELECT assembled from text parts: fields, from, where, group by, order by (all without their
 * keyword) and a limit clause (with its keyword). setSql replaces the whole text.
 */
public class SqlSelect {
	private final StringBuilder fields = new StringBuilder();
	private final StringBuilder from = new StringBuilder();
	private final StringBuilder where = new StringBuilder();
	private final StringBuilder groupBy = new StringBuilder();
	private final StringBuilder orderBy = new StringBuilder();
	private final StringBuilder limit = new StringBuilder();
	private String sql;

	public StringBuilder getFields() {
		return fields;
	}
	public StringBuilder getFrom() {
		return from;
	}
	public StringBuilder getWhere() {
		return where;
	}
	public StringBuilder getGroupBy() {
		return groupBy;
	}
	public StringBuilder getOrderBy() {
		return orderBy;
	}
	public StringBuilder getLimit() {
		return limit;
	}
	public boolean hasOrderBy() {
		return orderBy.length()>0;
	}
	/** Adds a field, with a comma when needed. */
	public SqlSelect appendField(String field) {
		if(fields.length()>0) {
			fields.append(',');
		}
		fields.append(field);
		return this;
	}
	/** Adds an order by item, with a comma when needed. */
	public SqlSelect appendOrderBy(String item) {
		if(orderBy.length()>0) {
			orderBy.append(',');
		}
		orderBy.append(item);
		return this;
	}
	public void setSql(String sql) {
		this.sql = sql;
	}
	public String getSql() {
		if(sql!=null) {
			return sql;
		}
		StringBuilder b = new StringBuilder("SELECT ").append(fields).append(" FROM ").append(from);
		if(where.length()>0) {
			b.append(" WHERE ").append(where);
		}
		if(groupBy.length()>0) {
			b.append(" GROUP BY ").append(groupBy);
		}
		if(orderBy.length()>0) {
			b.append(" ORDER BY ").append(orderBy);
		}
		return b.append(limit).toString();
	}
}
