// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.sqlbuilder;

/**
 * A named parameter, generated as :name.
 */
public class QBNamedParam {
	private final String name;

	public QBNamedParam(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	@Override
	public String toString() {
		return ":"+name;
	}
}
