// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.ddl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table definition. Option "ftsearch" (Boolean) makes it a full-text table where supported.
 */
public class MetaTable {
	private final String schema;
	private final String name;
	private final List<MetaColumn> columns = new ArrayList<MetaColumn>();
	private MetaPrimaryKey primaryKey;
	private final List<MetaIndex> indexes = new ArrayList<MetaIndex>();
	private final List<MetaForeignKey> foreignKeys = new ArrayList<MetaForeignKey>();
	private final List<MetaFullTextIndex> fullTextIndexes = new ArrayList<MetaFullTextIndex>();
	private final List<MetaTrigger> triggers = new ArrayList<MetaTrigger>();
	private final Map<String,Object> options = new HashMap<String,Object>();

	public MetaTable(String schema, String name) {
		this.schema = schema;
		this.name = name;
	}
	/** schema.name, or the name alone without a schema. */
	public String getFullName() {
		return schema!=null && !schema.isEmpty() ? schema+"."+name : name;
	}
	public void addColumn(MetaColumn column) {
		columns.add(column);
	}
	public List<MetaColumn> getColumns() {
		return columns;
	}
	public void setPrimaryKey(MetaPrimaryKey primaryKey) {
		this.primaryKey = primaryKey;
	}
	public MetaPrimaryKey getPrimaryKey() {
		return primaryKey;
	}
	public void addIndex(MetaIndex index) {
		indexes.add(index);
	}
	public List<MetaIndex> getIndexes() {
		return indexes;
	}
	public void addForeignKey(MetaForeignKey fk) {
		foreignKeys.add(fk);
	}
	public List<MetaForeignKey> getForeignKeys() {
		return foreignKeys;
	}
	public void addFullTextIndex(MetaFullTextIndex index) {
		fullTextIndexes.add(index);
	}
	public List<MetaFullTextIndex> getFullTextIndexes() {
		return fullTextIndexes;
	}
	public void addTrigger(MetaTrigger trigger) {
		triggers.add(trigger);
	}
	public List<MetaTrigger> getTriggers() {
		return triggers;
	}
	public void setOption(String name, Object value) {
		options.put(name, value);
	}
	public Object getOption(String name) {
		return options.get(name);
	}
}
