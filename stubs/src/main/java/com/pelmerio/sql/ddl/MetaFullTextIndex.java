// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.ddl;

public class MetaFullTextIndex {
	private final String name;
	private final String column;

	public MetaFullTextIndex(String name, String column) {
		this.name = name;
		this.column = column;
	}
}
