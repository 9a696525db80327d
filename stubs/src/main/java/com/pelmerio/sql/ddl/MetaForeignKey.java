// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.ddl;

import java.sql.DatabaseMetaData;

/**
 * A foreign key to the same-named columns of another table. The rules use the JDBC
 * DatabaseMetaData codes: importedKeyCascade (0), importedKeyRestrict (1), importedKeySetNull (2),
 * importedKeyNoAction (3), importedKeySetDefault (4); deferrability importedKeyInitiallyDeferred
 * (5), importedKeyInitiallyImmediate (6), importedKeyNotDeferrable (7).
 */
public class MetaForeignKey {
	private final String[] columns;
	private final String refTable;
	private final int deleteRule;
	private final int updateRule;
	private final int deferrability;

	public MetaForeignKey(String[] columns, String refTable, int deleteRule, int updateRule, int deferrability) {
		this.columns = columns;
		this.refTable = refTable;
		this.deleteRule = deleteRule;
		this.updateRule = updateRule;
		this.deferrability = deferrability;
	}
	public String[] getColumns() {
		return columns;
	}
	public String getRefTable() {
		return refTable;
	}
	public int getDeleteRule() {
		return deleteRule;
	}
	public int getUpdateRule() {
		return updateRule;
	}
	public int getDeferrability() {
		return deferrability;
	}

	/** SQL action for a rule, or null for the default (no action). */
	public static String ruleToSql(int rule) {
		switch(rule) {
			case DatabaseMetaData.importedKeyCascade:	return "CASCADE";
			case DatabaseMetaData.importedKeyRestrict:	return "RESTRICT";
			case DatabaseMetaData.importedKeySetNull:	return "SET NULL";
			case DatabaseMetaData.importedKeySetDefault:	return "SET DEFAULT";
			default:									return null;
		}
	}
}
