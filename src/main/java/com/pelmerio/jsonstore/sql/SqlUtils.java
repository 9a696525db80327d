/*
 * Builds SQL table names for a database by joining an optional schema, the database id and a fixed
 * suffix per kind of table. It also ANDs conditions into SQL statements. The Database overloads
 * read the schema from the database's session when that session is an ISqlSession.
 */
package com.pelmerio.jsonstore.sql;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Database;

/**
 * Names of the SQL tables of a database: [schema.]database_SUFFIX.
 */
public class SqlUtils {

	/**
	 * For example, schema "app", database "crm" and suffix "DOC" give "app.crm_DOC", while an
	 * empty or null schema gives "crm_DOC".
	 */
	public static String sqlTableName(String schema, String databaseName, String suffix) {
		StringBuilder b = new StringBuilder();
		if(StringUtil.isNotEmpty(schema)) {
			b.append(schema).append('.');
		}
		return b.append(databaseName).append('_').append(suffix).toString();
	}

	/**
	 * The schema comes from the database session, when it is a SQL session.
	 */
	public static String sqlTableName(Database database, String suffix) throws JsonException {
		Object session = database.getSession();
		// A session that is not a SQL session has no schema, so the name gets no prefix.
		String schema = (session instanceof ISqlSession) ? ((ISqlSession)session).getDBSchema() : null;
		return sqlTableName(schema, database.getId(), suffix);
	}

	/**
	 * Each getter below only picks a suffix, so two databases with the same id and schema share
	 * table names.
	 */
	public static String getDocumentTableName(Database database) throws JsonException {
		return sqlTableName(database, "DOC");
	}
	public static String getDeletionStubTableName(Database database) throws JsonException {
		return sqlTableName(database, "STU");
	}
	public static String getDocumentValueTableName(Database database) throws JsonException {
		return sqlTableName(database, "DOV");
	}
	public static String getIndexTableName(Database database) throws JsonException {
		return sqlTableName(database, "IDX");
	}
	public static String getIndexValueTableName(Database database) throws JsonException {
		return sqlTableName(database, "IDV");
	}
	public static String getAttachmentTableName(Database database) throws JsonException {
		return sqlTableName(database, "ATT");
	}
	public static String getLockTableName(Database database) throws JsonException {
		return sqlTableName(database, "LCK");
	}
	public static String getReplicatorTableName(Database database) throws JsonException {
		return sqlTableName(database, "REP");
	}
	public static String getFtSearchTableName(Database database) throws JsonException {
		return sqlTableName(database, "FTS");
	}
	public static String getTagsTableName(Database database) throws JsonException {
		return sqlTableName(database, "TAG");
	}
	public static String getUserTableName(Database database) throws JsonException {
		return sqlTableName(database, "USR");
	}

	/**
	 * Adds a condition to a SQL statement, as its WHERE clause or ANDed to the existing one. An
	 * empty condition leaves the statement as is.
	 */
	public static String sqlAddCond(String sql, String cond) {
		// A null or empty condition returns sql as the same string.
		if(StringUtil.isEmpty(cond)) {
			return sql;
		}
		// The WHERE test ignores case but needs a space on each side. The rest of sql keeps its
		// own case; for example, "SELECT * FROM t WHERE a=1" with "b=2" gives "SELECT * FROM t
		// WHERE a=1 AND (b=2)".
		String keyword = sql.toUpperCase().contains(" WHERE ") ? " AND " : " WHERE ";
		return new StringBuilder(sql).append(keyword).append('(').append(cond).append(')').toString();
	}
}
