// Stand-in for the maker's library, written from its callers.
package com.pelmerio.jdbc.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Catalog and DDL helpers on a JDBC connection. An empty schema means the default one.
 */
public class JDBCHelpers {

	/** Case-insensitive check. */
	public static boolean isTableAvailable(Connection c, String schema, String tableName) throws SQLException {
		for(String t: list(c, schema, null, "TABLE", false)) {
			if(t.equalsIgnoreCase(tableName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param pattern a LIKE pattern, null for all
	 * @param incSchema prefix each name with its schema ("schema.table") when there is one
	 */
	public static List<String> listTables(Connection c, String schema, String pattern, boolean incSchema) throws SQLException {
		return list(c, schema, pattern, "TABLE", incSchema);
	}

	public static List<String> listViews(Connection c, String schema, String pattern, boolean incSchema) throws SQLException {
		return list(c, schema, pattern, "VIEW", incSchema);
	}

	public static void dropTables(Connection c, String schema, List<String> tables) throws SQLException {
		drop(c, "TABLE", schema, tables);
	}

	public static void dropViews(Connection c, String schema, List<String> views) throws SQLException {
		drop(c, "VIEW", schema, views);
	}

	/** Runs the DDL statements as one batch. */
	public static void sendDDLBatch(Connection c, List<String> ddl) throws SQLException {
		Statement st = c.createStatement();
		try {
			for(String sql: ddl) {
				st.addBatch(sql);
			}
			st.executeBatch();
		} finally {
			st.close();
		}
	}

	private static List<String> list(Connection c, String schema, String pattern, String type, boolean incSchema) throws SQLException {
		String sch = schema!=null && !schema.isEmpty() ? schema : null;
		DatabaseMetaData md = c.getMetaData();
		List<String> result = new ArrayList<String>();
		ResultSet rs = md.getTables(null, sch, pattern!=null ? pattern : "%", new String[] {type});
		try {
			while(rs.next()) {
				String name = rs.getString("TABLE_NAME");
				String s = rs.getString("TABLE_SCHEM");
				result.add(incSchema && s!=null && !s.isEmpty() ? s+"."+name : name);
			}
		} finally {
			rs.close();
		}
		return result;
	}

	private static void drop(Connection c, String kind, String schema, List<String> names) throws SQLException {
		Statement st = c.createStatement();
		try {
			for(String n: names) {
				String full = schema!=null && !schema.isEmpty() && n.indexOf('.')<0 ? schema+"."+n : n;
				st.execute("DROP "+kind+" "+full);
			}
		} finally {
			st.close();
		}
	}
}
