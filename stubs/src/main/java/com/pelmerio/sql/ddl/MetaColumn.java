// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.ddl;

/**
 * A table column; nullable is 1 when the column accepts NULL, 0 otherwise.
 */
public class MetaColumn {
	private final String name;
	private final MetaType type;
	private final int nullable;
	private final String defaultValue;

	public MetaColumn(String name, MetaType type, int nullable, String defaultValue) {
		this.name = name;
		this.type = type;
		this.nullable = nullable;
		this.defaultValue = defaultValue;
	}
	public String getName() {
		return name;
	}
	public MetaType getType() {
		return type;
	}
	public boolean isNullable() {
		return nullable!=0;
	}
	/** SQL default value expression, or null. */
	public String getDefaultValue() {
		return defaultValue;
	}
}
