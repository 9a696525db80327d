// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A SELECT statement. Tables added with addTable are listed in FROM; tables made with
 * createTable are used in joins.
 */
public class SQLSelect extends SQLStatementCondition {

	/** A selected item: kind is FIELD, JSON, FORMULA, LITERAL, ALL or FTRANK. */
	static class Item {
		static final int FIELD=0, JSON=1, FORMULA=2, LITERAL=3, ALL=4, FTRANK=5;
		final int kind;
		final Object value;
		final Object query;
		final String alias;
		Item(int kind, Object value, Object query, String alias) {
			this.kind = kind;
			this.value = value;
			this.query = query;
			this.alias = alias;
		}
	}

	final List<QBTable> tables = new ArrayList<QBTable>();
	final List<QBJoin> joins = new ArrayList<QBJoin>();
	final List<Item> items = new ArrayList<Item>();
	final List<QBOrder> orderBy = new ArrayList<QBOrder>();
	final List<QBField> groupBy = new ArrayList<QBField>();
	boolean distinct;
	Object limit;
	Object offset;
	QBWith with;

	public SQLSelect() {
	}
	public SQLSelect(String tableName) {
		this(tableName, null);
	}
	public SQLSelect(String tableName, String alias) {
		addTable(tableName, alias);
	}

	public QBTable addTable(String tableName) {
		return addTable(tableName, null);
	}
	public QBTable addTable(String tableName, String alias) {
		return addTable(new QBTable(tableName, alias));
	}
	public QBTable addTable(QBTable table) {
		tables.add(table);
		return table;
	}
	/** A table for a join, not added to FROM. */
	public QBTable createTable(String tableName, String alias) {
		return new QBTable(tableName, alias);
	}
	/** The first table of FROM. */
	public QBTable getTable() {
		return tables.isEmpty() ? null : tables.get(0);
	}
	public QBTable getFirstTable() {
		return getTable();
	}

	public QBJoin addJoin(QBTable table, QBJoin.Type type, QBField field, QBField joinField) {
		return addJoin(table, type, new QBField[] {field}, new QBField[] {joinField});
	}
	public QBJoin addJoin(QBTable table, QBJoin.Type type, QBField[] fields, QBField[] joinFields) {
		QBJoin join = new QBJoin(table, type, fields, joinFields);
		joins.add(join);
		return join;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}
	public void addField(QBField field) {
		items.add(new Item(Item.FIELD, field, null, null));
	}
	/** A column of the first table. */
	public void addField(String name) {
		addField(getTable().getField(name));
	}
	public void addJsonField(QBField field) {
		items.add(new Item(Item.JSON, field, null, null));
	}
	/** A raw SQL expression. */
	public void addFormula(String formula) {
		addFormula(formula, null);
	}
	public void addFormula(String formula, String alias) {
		items.add(new Item(Item.FORMULA, formula, null, alias));
	}
	/** A constant value (a String becomes a quoted literal). */
	public void addLiteral(Object value) {
		addLiteral(value, null);
	}
	public void addLiteral(Object value, String alias) {
		items.add(new Item(Item.LITERAL, value, null, alias));
	}
	/** SELECT * */
	public void addAllFields() {
		items.add(new Item(Item.ALL, null, null, null));
	}
	/** The full-text rank of the search query in a column. */
	public void addFtRank(QBField field, Object query, String alias) {
		items.add(new Item(Item.FTRANK, field, query, alias));
	}

	public void addGroupBy(QBField field) {
		groupBy.add(field);
	}
	public void addGroupBy(QBGroupBy groupBy) {
		addGroupBy(groupBy.getField());
	}

	public void addOrderBy(String expression) {
		addOrderBy(expression, QBOrder.Direction.ASCENDING, QBOrder.NullHandling.NONE);
	}
	public void addOrderBy(String expression, QBOrder.Direction direction) {
		addOrderBy(expression, direction, QBOrder.NullHandling.NONE);
	}
	public void addOrderBy(String expression, QBOrder.Direction direction, QBOrder.NullHandling nullHandling) {
		orderBy.add(new QBOrder(expression, direction, nullHandling));
	}
	public void addOrderBy(QBField field) {
		addOrderBy(field.toString());
	}

	/** An int or a QBNamedParam. */
	public void setLimit(Object limit) {
		this.limit = limit;
	}
	/** An int or a QBNamedParam. */
	public void setOffset(Object offset) {
		this.offset = offset;
	}
	public void setWith(QBWith with) {
		this.with = with;
	}
}
