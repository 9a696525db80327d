package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.log.JsonStoreLoggers;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.sql.drivers.DBDriver;
import com.pelmerio.sql.sqlbuilder.QBCond;
import com.pelmerio.sql.sqlbuilder.QBTable;
import com.pelmerio.sql.sqlbuilder.SQLDelete;
import com.pelmerio.sql.sqlbuilder.SQLInsert;
import com.pelmerio.sql.sqlbuilder.SQLSelect;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the per-database tables, named databaseName_XXX with a three-letter suffix
 * (DSG, DOC, REP, STU, IDX).
 */
public class _SqlDatabase {
	
	/**
	 * Check if a database exists.
	 */
	public static boolean sqlDatabaseExists( SqlContext context, String name ) throws JsonException {
		// Look for a design table
		boolean exists = context.isTableAvailable(SqlUtils.sqlTableName(null, name.toLowerCase(), "DSG"));
		if(JsonStoreLoggers.JSONSTORE_INIT.isDebugEnabled()) {
			JsonStoreLoggers.JSONSTORE_INIT.d("Checking if database {0} exists: ",name,exists);
		}
		return exists;
	}
	
	/**
	 * Returns a list of all the database names available.
	 */
	public static List<String> sqlListDatabases( SqlContext context ) throws JsonException {
		List<String> tables = context.listTables(null);
		ArrayList<String> dbNames = new ArrayList<String>();
		for(int i=0; i<tables.size(); i++ ) {
			String name = tables.get(i).toLowerCase();
			// Strips any schema prefix, so "app.sales_dsg" becomes "sales_dsg".
			int pos = name.lastIndexOf('.');
			if(pos>=0) {
				name = name.substring(pos+1);
			}
			// Strips the 4-character "_dsg" suffix, so "sales_dsg" gives "sales". Returned names
			// are always lowercase.
			if(name.endsWith("_dsg")) {
				dbNames.add( name.substring(0,name.length()-4) );
			}
		}
		return dbNames;
	}
	
	
	/**
	 * Returns a list of all the tables for a database.
	 * This allows matching the databaseName to get the relevant tables.
	 */
	public static List<String> getAllTables( SqlContext context, String databaseName, boolean incSchema ) throws JsonException {
		String schema = context.getSchema(); 
		if(StringUtil.isEmpty(schema)) {
			schema = null;
		}
		List<String> tables = context.listTables(null);
		
		ArrayList<String> tbNames = new ArrayList<String>();
		for(int i=0; i<tables.size(); i++ ) {
			String tbName = tables.get(i);
			int pos = tbName.lastIndexOf('.');
			if(pos>=0) {
				tbName = tbName.substring(pos+1);
			}
			// The table names are databaseName_XXX, with a 3 character suffix
			if(tbName.length()>4 && tbName.substring(0,tbName.length()-4).equalsIgnoreCase(databaseName)) {
				if(tbName.charAt(tbName.length()-4)=='_') {
					String n = incSchema ? tables.get(i) : tbName;
					// The same table can be listed more than once, so duplicates are skipped.
					if(!tbNames.contains(n)) {
						tbNames.add(n);
					}
				}
			}
			
		}
		return tbNames;
	}
	/**
	 * Returns a list of all the views for a database.
	 * This allows matching the databaseName to get the relevant views (named databaseName_X_...)
	 */
	public static List<String> getAllViews( SqlContext context, String databaseName, boolean incSchema ) throws JsonException {
		String schema = context.getSchema(); 
		if(StringUtil.isEmpty(schema)) {
			schema = null;
		}
		List<String> tables = context.listViews(null);
		
		ArrayList<String> tbNames = new ArrayList<String>();
		for(int i=0; i<tables.size(); i++ ) {
			String tbName = tables.get(i);
			int pos = tbName.lastIndexOf('.');
			if(pos>=0) {
				tbName = tbName.substring(pos+1);
			}
			// The view names start with databaseName, followed by '_', one character and '_'
			if(tbName.length()>databaseName.length()+3 && StringUtil.startsWithIgnoreCase(tbName,databaseName)) {
				if(tbName.charAt(databaseName.length())=='_' && tbName.charAt(databaseName.length()+2)=='_') {
					String n = incSchema ? tables.get(i) : tbName;
					if(!tbNames.contains(n)) {
						tbNames.add(n);
					}
				}
			}
			
		}
		return tbNames;
	}
	
	/**
	 * Gets all the instance names available for a database.
	 */
	public static List<String> sqlGetDatabaseInstances( SqlContext context, SqlConnection connection, String databaseName ) throws JsonException {
		String sql;
		DBDriver.DbType type = context.getDbDriver().getDatabaseType();
        // PostgreSQL and SQLite use a recursive query that jumps from one INSTID to the next
        // greater one and stops when MIN returns NULL. NULL instance ids are therefore never
        // returned, whereas the DISTINCT query can return them.
        boolean recursiveQuery = (type==DBDriver.DbType.POSTGRESQL) || (type==DBDriver.DbType.SQLITE);
        if(recursiveQuery) {
        	// Walks the distinct values one by one, starting from the minimum
			sql = StringUtil.format("WITH RECURSIVE t AS (SELECT MIN({0}) AS col FROM {1} UNION ALL SELECT (SELECT MIN({0}) FROM {1} WHERE {0} > t.col) FROM t WHERE t.col IS NOT NULL) SELECT col FROM t WHERE col IS NOT NULL",
					"INSTID",
					SqlUtils.sqlTableName(context.getSchema(), databaseName, "DOC") );
        } else {
        	sql = composeGetDatabaseInstances(context, databaseName);
        }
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
	
	// SELECT DISTINCT(INSTID)
	// FROM databaseName_DOC
	private static String composeGetDatabaseInstances( SqlContext context, String databaseName ) throws JsonException {
		SQLSelect select=new SQLSelect();
		QBTable docTable=select.addTable(SqlUtils.sqlTableName(context.getSchema(), databaseName, "DOC"),"D");
		select.setDistinct(true);
		select.addField(docTable.getField("INSTID"));
		
		String sql = _SqlUtils.generateSelect( context, select );
		return sql;
	}
	
	/**
	 * Loads a design element from the database.
	 * If the name is empty, the code first tries with the name of the database, and otherwise
	 * it tries with no name. That way, the main design element for an application can either
	 * be no name, or the name of the database.
	 * @return The design element JsonObject, or null if not found
	 */
	public static JsonObject sqlLoadDesignElement( JsonFactory factory, SqlContext context, SqlConnection connection, String databaseName, String type, String name ) throws JsonException {
		// For an empty name, the element named after the database wins. Only if it is absent is
		// the lookup repeated with the empty name.
		if(StringUtil.isEmpty(name)) {
			JsonObject o = _sqlLoadDesignElement(factory, context, connection, databaseName, type, databaseName);
			if(o!=null) {
				return o;
			}
		}
		return _sqlLoadDesignElement(factory, context, connection, databaseName, type, name);
	}
	
	/**
	 * This loads a design element from the database.
	 * @return The design element JsonObject, or null if not found
	 */
	public static JsonObject _sqlLoadDesignElement( JsonFactory factory, SqlContext context, SqlConnection connection, String databaseName, String type, String name ) throws JsonException {
		if(JsonStoreLoggers.JSONSTORE_INIT.isDebugEnabled()) {
			JsonStoreLoggers.JSONSTORE_INIT.d("Loading design element {0}, {1} for database {2}: ",type, name, databaseName);
		}
		
		boolean hasName = StringUtil.isNotEmpty(name);
		
		String sql = composeLoadDesignElement(context, connection, databaseName, hasName);
		// The parameter count must match the conditions built for hasName. Without a name only
		// TYPE is filtered, and the first row the database returns is used.
		SqlResultSet rs = connection.executeQuery( sql, hasName ? new Object[]{type,name} : new Object[]{type} );
		try {
			if(rs.next()) {
				String sjson = rs.getString(1);
				Object json = factory.fromJson(sjson);
				
				// A stored value that is not a JSON object makes this cast throw.
				return (JsonObject)json;
			}
		} finally {
			rs.close();
		}
		
		return null;
	}
		
	//SELECT JSON
	//FROM DSG
	//WHERE TYPE = ?
	// AND NAME = ?
	private static String composeLoadDesignElement( SqlContext context, SqlConnection connection, String databaseName, boolean hasName  ) throws JsonException {
		SQLSelect select=new SQLSelect();
		QBTable dsgnTable=select.addTable( SqlUtils.sqlTableName(context.getSchema(), databaseName, "DSG"), "D");
		select.addJsonField(dsgnTable.getField("JSON"));

		select.addCond( new QBCond.Eq( dsgnTable.getField("TYPE"), '?') );
		if(hasName) {
			select.addCond( new QBCond.Eq( dsgnTable.getField("NAME"), '?') );
		}

		String sql = _SqlUtils.generateSelect(context, select);		
		return sql;
	}
	
	/**
	 * Loads a design document from the database.
	 * @return The design document JsonObject, or null if not found
	 */
	public static Object sqlLoadDesignDocument( JsonFactory factory, SqlContext context, SqlConnection connection, String databaseName, String instanceName, String id ) throws JsonException {
		if(JsonStoreLoggers.JSONSTORE_INIT.isDebugEnabled()) {
			JsonStoreLoggers.JSONSTORE_INIT.d("Loading design document {0} in database {1}, instance {2}",id, databaseName, instanceName);
		}
		
		// A null instance becomes "", because a comparison with NULL in SQL never matches.
		instanceName = StringUtil.nonNull(instanceName);
		
		String sql = composeLoadDesignDocument(context, connection, databaseName);
		// Design documents live in the DOC table under the store id "_design". Parameters follow
		// the condition order INSTID, STOREID, UNID.
		SqlResultSet rs = connection.executeQuery( sql, instanceName,"_design",id );
		try {
			if(rs.next()) {
				String sjson = rs.getString(1);
				Object json = factory.fromJson(sjson);
				
				return (JsonObject)json;
			}
		} finally {
			rs.close();
		}
		
		return null;
	}

	//SELECT JSON
	//FROM DOC
	// WHERE INSTID = ?
	// AND STOREID = ?
	// AND UNID = ?
	private static String composeLoadDesignDocument( SqlContext context, SqlConnection connection, String databaseName ) throws JsonException {
		SQLSelect select=new SQLSelect();
		QBTable dsgnTable=select.addTable( SqlUtils.sqlTableName(context.getSchema(), databaseName, "DOC"),"D");
		select.addJsonField(dsgnTable.getField("JSON"));
		select.addCond( new QBCond.Eq( dsgnTable.getField("INSTID"), '?') );
		select.addCond( new QBCond.Eq( dsgnTable.getField("STOREID"), '?') );
		select.addCond( new QBCond.Eq( dsgnTable.getField("UNID"), '?') );
		
		String sql = _SqlUtils.generateSelect(context, select);		
		return sql;
	}
	

	/**
	 * This saves a design element in the database.
	 * Note that this deletes and recreates the element. 
	 */
	public static void sqlSaveDesignElement( JsonFactory factory, SqlContext context, SqlConnection connection, String databaseName, String type, String name, Object json ) throws JsonException {
		if(JsonStoreLoggers.JSONSTORE_INIT.isDebugEnabled()) {
			JsonStoreLoggers.JSONSTORE_INIT.d("Saving design element {0}, {1} for database {2}: ",type, name, databaseName);
		}
		
		// Delete then insert acts as an upsert on (TYPE, NAME). Both run on the given connection,
		// so any transaction belongs to the caller.
		String sqlDel = composeDeleteDesignElement(context, connection, databaseName);
		connection.executeUpdate(sqlDel, type, name );
		
		String sqlIns = composeInsertDesignElement(context, connection, databaseName);
		connection.executeUpdate(sqlIns, type, name, connection.createJson(factory,json) );
	}
	
	
	//DELETE FROM databaseName_DSG
	// WHERE TYPE = ? AND NAME = ?
	private static String composeDeleteDesignElement( SqlContext context, SqlConnection connection, String databaseName ) throws JsonException {
		SQLDelete delete = new SQLDelete( SqlUtils.sqlTableName(context.getSchema(), databaseName, "DSG") );
		delete.addCond( new QBCond.Eq( delete.getTable().getField("TYPE"), '?') );
		delete.addCond( new QBCond.Eq( delete.getTable().getField("NAME"), '?') );

		String sql = _SqlUtils.generateDelete(context, delete);		
		return sql;
	}
	
	//INSERT INTO databaseName_DSG (TYPE,NAME,JSON)
	// VALUES (?,?,?)
	private static String composeInsertDesignElement( SqlContext context, SqlConnection connection, String databaseName ) throws JsonException {
		SQLInsert insert = new SQLInsert( SqlUtils.sqlTableName(context.getSchema(), databaseName, "DSG"), true );
		insert.addColumn( "TYPE" );
		insert.addColumn( "NAME" );
		insert.addColumnJson( "JSON" );

		String sql = _SqlUtils.generateInsert(context, insert);
		return sql;
	}
	
	
	//
	// Stores
	//
	
	public static List<String> sqlListStores( SessionImpl session, String databaseName ) throws JsonException {
		String sql = composeListStores(session, databaseName);
		SqlResultSet rs = session.getConnection().executeQuery( sql );
		try {
			ArrayList<String> list=new ArrayList<String>();
			while(rs.next()) {
				list.add(rs.getString(1));
			}
			return list;
		} finally {
			rs.close();
		}
	}
	
	//SELECT DISTINCT(STOREID)
	//from databaseName_DOC D
	private static String composeListStores( SessionImpl session, String databaseName ) throws JsonException {
		SQLSelect select=new SQLSelect();
		select.setDistinct(true);
		
		QBTable mainTable=select.addTable( SqlUtils.sqlTableName(session.getSqlContext().getSchema(), databaseName, "DOC"),"D");
		select.addField( mainTable.getField("STOREID") );

		String sql = _SqlUtils.generateSelect( session.getSqlContext(), select );		
		return sql;
	}
	
	
	/**
	 * This deletes all the indexes for a store.
	 * @param storeName  store name
	 */
	public static void sqlDeleteAllIndexes( SessionImpl session, String databaseName, String storeName ) throws JsonException {
		String sql = composeDeleteAllIndexes( session, databaseName );
		session.getConnection().executeUpdate(sql, storeName);
	}
	
	// DELETE FROM databaseName_IDX WHERE STOREID = ?
	private static String composeDeleteAllIndexes( SessionImpl session, String databaseName ) throws JsonException {
		SQLDelete delete = new SQLDelete( SqlUtils.sqlTableName(session.getSqlContext().getSchema(), databaseName, "IDX") );
		delete.addCond( new QBCond.Eq( delete.getTable().getField("STOREID"), '?') );

		String sql = _SqlUtils.generateDelete( session.getSqlContext(), delete );		
		return sql;
	}
	
	/**
	 * Resets (deletes all documents) of a database or instance.
	 */
	public static void sqlResetDatabase( SqlContext context, String databaseName, String instanceName ) throws JsonException {
		// A null instance becomes "". "*" selects every instance.
		instanceName = StringUtil.nonNull(instanceName);
		
		SqlConnection connection = context.createConnection();
		try {
			// All three tables are cleared in one transaction, committed only after every delete
			// succeeds. endTransaction runs even when a delete throws.
			connection.startTransaction();
			try {
				// Unlike the other helpers here, the database name is lowercased when building
				// these table names.
				String tables[] = {
					SqlUtils.sqlTableName(context.getSchema(), databaseName.toLowerCase(), "DOC"),
					SqlUtils.sqlTableName(context.getSchema(), databaseName.toLowerCase(), "REP"),
					SqlUtils.sqlTableName(context.getSchema(), databaseName.toLowerCase(), "STU") 
				};
				for(int i=0; i<tables.length; i++) {
					String tb = tables[i];
					
					// "*" resets all the instances
					if(instanceName.equals("*")) {
						// The table name is concatenated into the SQL, while the instance id is
						// bound as a parameter.
						String sql = new StringBuilder()
							.append("DELETE FROM ")
							.append(tb)
							.toString();
						connection.executeUpdate(sql);
					} else {
						String sql = new StringBuilder()
							.append("DELETE FROM ")
							.append(tb)
							.append(" WHERE ")
							.append("INSTID")
							.append("=?")
							.toString();
						connection.executeUpdate(sql, instanceName);
					}
				}
				connection.commitTransaction();
			} finally {
				connection.endTransaction();
			}
		} finally {
			connection.close();
		}
	}
}
