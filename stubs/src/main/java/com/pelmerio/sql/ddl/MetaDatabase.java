// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.ddl;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables of a database, in creation order.
 */
public class MetaDatabase {
	private final List<MetaTable> tables = new ArrayList<MetaTable>();

	public void addTable(MetaTable table) {
		tables.add(table);
	}
	public List<MetaTable> getTables() {
		return tables;
	}
}
