// Stand-in for the maker's library, written from its callers.
package com.pelmerio.rdbc.sqlite;

import com.pelmerio.rdbc.RdbcException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Catalog helpers on an SQLite handle. Patterns are SQL LIKE patterns; null means all.
 */
public class SQLiteHelpers {

	public static boolean isTableAvailable(long hDb, String tableName) throws RdbcException {
		return !list(hDb, "table", tableName, false).isEmpty();
	}

	public static List<String> listTables(long hDb, String tablePattern) throws RdbcException {
		return list(hDb, "table", tablePattern, true);
	}

	public static List<String> listViews(long hDb, String viewPattern) throws RdbcException {
		return list(hDb, "view", viewPattern, true);
	}

	public static void deleteTables(long hDb, List<String> tables) throws RdbcException {
		drop(hDb, "TABLE", tables);
	}

	public static void deleteViews(long hDb, List<String> views) throws RdbcException {
		drop(hDb, "VIEW", views);
	}

	private static List<String> list(long hDb, String type, String name, boolean like) throws RdbcException {
		try {
			String sql = "SELECT name FROM sqlite_master WHERE type=? AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\'";
			if(name!=null) {
				sql += like ? " AND name LIKE ?" : " AND lower(name)=lower(?)";
			}
			PreparedStatement st = SQLite.get().getConnection(hDb).prepareStatement(sql+" ORDER BY name");
			try {
				st.setString(1, type);
				if(name!=null) {
					st.setString(2, name);
				}
				List<String> result = new ArrayList<String>();
				ResultSet rs = st.executeQuery();
				while(rs.next()) {
					result.add(rs.getString(1));
				}
				return result;
			} finally {
				st.close();
			}
		} catch(SQLException ex) {
			throw new RdbcException(ex);
		}
	}

	private static void drop(long hDb, String kind, List<String> names) throws RdbcException {
		try {
			for(String n: names) {
				SQLite.get().emit(hDb, "DROP "+kind+" IF EXISTS \""+n.replace("\"", "\"\"")+"\"");
			}
		} catch(SQLException ex) {
			throw new RdbcException(ex);
		}
	}
}
