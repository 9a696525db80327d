/*
 * Manages logical databases kept in one SQLite file, each one identified by a table whose name
 * ends in "_dsg". It reads SQLite's sqlite_master catalog to find databases, tables and views, and
 * runs queries on the tables named by SqliteUtils.sqlTableName. Design elements are JSON rows in
 * DSG keyed by TYPE and NAME, and design documents are DOC rows with STOREID "_design". Callers
 * supply the connection, and only sqlResetDatabase opens and commits a transaction itself.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;

import java.util.ArrayList;
import java.util.List;

public class _SqlDatabase {
	
	/**
	 * The match ignores case on both sides, so "Orders" finds a table named "ORDERS_dsg".
	 */
	public static boolean sqlDatabaseExists(SqlConnection connection, String name) throws JsonException {
		name = name.toLowerCase();
		SqlResultSet rs = connection.executeQuery("SELECT * FROM sqlite_master WHERE type='table' AND lower(name)=?",name+"_dsg");
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}
	
	public static List<String> sqlListDatabases(SqlConnection connection) throws JsonException {
		SqlResultSet rs = connection.executeQuery("SELECT * FROM sqlite_master WHERE type='table'");
		try {
			ArrayList<String> dbNames = new ArrayList<String>();
			while(rs.next()) {
				// Column 3 of sqlite_master is tbl_name, which equals the table's own name for
				// tables; "orders_dsg" yields "orders" once its 4-character suffix is cut.
				String name = rs.getString(3).toLowerCase();
				if(name.endsWith("_dsg")) {
					dbNames.add( name.substring(0,name.length()-4) );
				}
			}
			return dbNames;
		} finally {
			rs.close();
		}
	}
	
	/** Returns all the tables for this database, excluding the FTS ones */
	public static List<String> getAllTables(SqlConnection connection, String name) throws JsonException {
		name = name.toLowerCase();
		SqlResultSet rs = connection.executeQuery("SELECT * FROM sqlite_master WHERE type='table'");
		try {
			ArrayList<String> dbs = new ArrayList<String>();
			while(rs.next()) {
				String tb = rs.getString(3).toLowerCase();
				// The trailing underscore keeps database "ord" from matching "orders_dsg";
				// full-text tables under "<name>_fts_" are left out.
				if(StringUtil.startsWithIgnoreCase(tb,name+"_")) {
					if(!tb.startsWith(name+"_fts_")) {
						dbs.add(tb);
					}
				}
			}
			return dbs;
		} finally {
			rs.close();
		}
	}
	
	/** Returns all the views for this database */
	public static List<String> getAllViews(SqlConnection connection, String name) throws JsonException {
		name = name.toLowerCase();
		SqlResultSet rs = connection.executeQuery("SELECT * FROM sqlite_master WHERE type='view'");
		try {
			ArrayList<String> dbs = new ArrayList<String>();
			while(rs.next()) {
				String tb = rs.getString(3).toLowerCase();
				// Accepts only views of the form name, underscore, one character, underscore,
				// rest: for name "db", "db_v_docs" passes, while "db_views" fails because index 4
				// is 'i'.
				if(tb.length()>(name.length()+3) && tb.startsWith(name) && tb.charAt(name.length())=='_' && tb.charAt(name.length()+2)=='_') {
					dbs.add(tb);
				}
			}
			return dbs;
		} finally {
			rs.close();
		}
	}
	
	public static List<String> sqlGetDatabaseInstances(SqlConnection connection, String databaseName) throws JsonException {
		String tableName = SqliteUtils.sqlTableName(databaseName, "DOC");
		// Recursive CTE doing a skip scan: each step selects the smallest INSTID above the
		// previous one, giving distinct instances in ascending order. It stops when MIN yields
		// NULL, so an empty table returns an empty list.
		String sql = StringUtil.format("WITH RECURSIVE t AS (SELECT MIN({0}) AS col FROM {1} UNION ALL SELECT (SELECT MIN({0}) FROM {1} WHERE {0} > t.col) FROM t WHERE t.col IS NOT NULL) SELECT col FROM t WHERE col IS NOT NULL",
				"INSTID",
				tableName
		);
		SqlResultSet rs = connection.executeQuery(sql);
		try {
			List<String> result = new ArrayList<String>();
			while(rs.next()) {
				String instId = rs.getString(1);
				result.add(instId);
			}
			return result;
		} finally {
			rs.close();
		}
	}
	
	/**
	 * With an empty name, an element named after the database is tried first; if none exists, the
	 * query falls back to TYPE alone.
	 */
	public static JsonObject sqlLoadDesignElement(SqlConnection connection, String databaseName, String type, String name) throws JsonException {
		if (StringUtil.isEmpty(name)) {
			// See if we have a design element named after the database
			JsonObject o = _sqlLoadDesignElement(connection,databaseName,type,databaseName);
			if (o != null) {
				return o;
			}
		}
		return _sqlLoadDesignElement(connection,databaseName,type,name);
	}
	
	private static JsonObject _sqlLoadDesignElement(SqlConnection connection, String databaseName, String type, String name) throws JsonException {
		boolean hasName = StringUtil.isNotEmpty(name);
		
		String sql = "SELECT JSON FROM "+SqliteUtils.sqlTableName(databaseName, "DSG")+" WHERE TYPE=?";
		// Without a name, any row of that type can match, and only the first one returned is used.
		if(hasName) {
			sql += " AND NAME=?";
		}
		SqlResultSet rs = connection.executeQuery(sql, 
				hasName 
				? new Object[]{type,name} 
				: new Object[]{type}
		);
		try {
			if(rs.next()) {
				String sjson = rs.getString(1);
				Object json = JsonJavaFactory.instance.fromJson(sjson);
				// A stored JSON value that is not an object makes this cast throw
				// ClassCastException.
				return (JsonObject)json;
			} 
			return null;
		} finally {
			rs.close();
		}
	}

	public static JsonObject sqlLoadDesignDocument(SqlConnection connection, String databaseName, String instanceName, String id) throws JsonException {
		instanceName = StringUtil.nonNull(instanceName);
		
		String sql = "SELECT JSON FROM "+SqliteUtils.sqlTableName(databaseName, "DOC")+" WHERE INSTID=? AND STOREID=? AND UNID=?";
		// Design documents live in the DOC table itself, separated from data by the "_design"
		// store id.
		SqlResultSet rs = connection.executeQuery(sql, instanceName,"_design",id);
		try {
			if(rs.next()) {
				String sjson = rs.getString(1);
				Object json = JsonJavaFactory.instance.fromJson(sjson);
				return (JsonObject)json;
			} 
			return null;
		} finally {
			rs.close();
		}
	}

	public static void sqlSaveDesignElement(SqlConnection connection, String databaseName, String type, String name, Object json) throws JsonException {
		String tableName = SqliteUtils.sqlTableName(databaseName, "DSG");
		
		// Delete the previous one
		String sqlDel = "DELETE FROM "+tableName+" WHERE TYPE=? AND NAME=?";
		// Delete then insert replaces any element with the same TYPE and NAME; both run on the
		// caller's connection without a transaction of their own.
		connection.executeUpdate(sqlDel, type, name);
		
		String sqlIns = "INSERT INTO "+tableName+" (TYPE,NAME,JSON) VALUES(?,?,json(?))";
		// SQLite's json() rejects malformed text and stores it in minified form.
		connection.executeUpdate(sqlIns, type, name, connection.createJson(JsonJavaFactory.instance, json));
	}

	public static List<String> sqlListStores(SessionImpl session, String databaseName) throws JsonException {
		String tableName = SqliteUtils.sqlTableName(databaseName, "DOC");
		// Each store id appears once, in no guaranteed order.
		String sql = "SELECT DISTINCT STOREID FROM "+tableName+" D";
		SqlResultSet rs = session.getConnection().executeQuery(sql);
		try {
			ArrayList<String> list = new ArrayList<String>();
			while(rs.next()) {
				String storeId = rs.getString(1);
				list.add(storeId);
			}
			return list;
		} finally {
			rs.close();
		}
	}
	
	public static void sqlDeleteAllIndexes(SessionImpl session, String databaseName) throws JsonException {
		String tableName = SqliteUtils.sqlTableName(databaseName, "IDX");
		String sql = "DELETE FROM "+tableName;
		// Clears the IDX table for every instance at once, with no filter.
		session.getConnection().executeUpdate(sql);
	}

	public static void sqlResetDatabase(SqlConnection connection, String databaseName, String instanceName) throws JsonException {
		// Normalised first because the equals("*") check below would fail on null.
		instanceName = StringUtil.nonNull(instanceName);
		// The DOC, REP and STU deletions share one transaction; commit runs only after all three
		// succeed, and endTransaction runs even on failure.
		connection.startTransaction();
		try {
			String[] tables = {
					SqliteUtils.sqlTableName(databaseName, "DOC"),
					SqliteUtils.sqlTableName(databaseName, "REP"),
					SqliteUtils.sqlTableName(databaseName, "STU")
			};
			for(int i=0; i<tables.length; i++) {
				String tb = tables[i];
				
				// "*" empties each table for all instances; any other value deletes only that
				// INSTID's rows.
				if(instanceName.equals("*")) {
					String sql = "DELETE FROM "+tb;
					connection.executeUpdate(sql);
					
				} else {
					String sql = "DELETE FROM "+tb+" WHERE "+"INSTID"+"=?";
					connection.executeUpdate(sql, instanceName);
				}
			}
			connection.commitTransaction();
		} finally {
			connection.endTransaction();
		}
	}
}
