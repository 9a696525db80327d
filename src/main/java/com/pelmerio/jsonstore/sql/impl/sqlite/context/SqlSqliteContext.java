package com.pelmerio.jsonstore.sql.impl.sqlite.context;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.sql.impl.sqlite.SqlContext;
import com.pelmerio.rdbc.sqlite.SQLite;
import com.pelmerio.rdbc.sqlite.SQLiteHelpers;
import com.pelmerio.rdbc.sqlite.SqliteConnection;

import java.sql.SQLException;
import java.util.List;

public class SqlSqliteContext implements SqlContext {
	
	private static final boolean TRACE_CONNECTION = false;
	private static final boolean SHARED_CONNECTION = false;
	
	private String sqliteFileName;
	private String encryptionKey;
	private SqliteConnection sharedConnection;
	private int connectionsCount;
	private boolean init;
	
    public SqlSqliteContext(String sqliteFileName, String encryptionKey) {
    	this.sqliteFileName = sqliteFileName;
    	this.encryptionKey = encryptionKey;
	}
	
	public String getSqliteFileName() {
		return sqliteFileName;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public String getSchema() {
		return "";
	}

	/**
	 * The file name doubles as the connection id, so two contexts on the same file report the same
	 * id.
	 */
	public String getConnectionId() {
		return sqliteFileName;
	}
	@Override
	public SqliteConnection createConnection() throws JsonException {
		return _createConnection();
	}
	
	/**
	 * Converts the SQLException from opening or configuring into a JsonDBException, the only
	 * checked exception createConnection declares.
	 */
	private SqliteConnection _createConnection() throws JsonException {
		try {
			long hDb = _createConnectionHandle();
			SqliteConnection c = new SqliteConnection(hDb);
			return c;

		} catch (SQLException e) {
			throw new JsonDBException(e);
		}
	}
	/**
	 * Open and configure run together under the SQLite.get() lock, which serializes them with any
	 * other code that locks that object, including the init flag check. If configuration fails,
	 * the handle is closed before rethrowing so a half-set-up handle is not left open.
	 */
	protected long _createConnectionHandle() throws SQLException {
		long hDb;
		synchronized(SQLite.get()) {
			hDb = SQLite.get().open(sqliteFileName);
			try {
				initConnection(hDb);
			} catch(SQLException ex) {
				SQLite.get().close(hDb);
				throw ex;
			}
			return hDb;
		}
	}
	/**
	 * A null connection is ignored and close errors are swallowed.
	 */
	private void _closeConnection(SqliteConnection sqlConnection) {
		if(sqlConnection != null) {
			try {
				SQLite.get().close(sqlConnection.getHDb());
			} catch (SQLException e) {
			}
		}
	}
	protected void initConnection(long hDb) throws SQLException {
		// Setup the key as encryption if set
		if(SQLite.get().hasEncryptionCapability()) {
			String key = getEncryptionKey();
			if(StringUtil.isNotEmpty(key)) {
				SQLite.get().key(hDb, key);
			}
		}
		// Enable the WAL mode
		if(!init) {
			// This is done only once
			String tempPath = PathUtil.getParent(sqliteFileName);
			// Escape the quotes for the SQL literal
			if(tempPath!=null) {
				// Doubling single quotes keeps the path inside the SQL string literal, e.g.
				// /data/o'neil becomes /data/o''neil.
				tempPath = tempPath.replace("'", "''");
			}
			SQLite.get().emit(hDb,"PRAGMA temp_store_directory = '"+tempPath+"'");
			SQLite.get().emit(hDb,"PRAGMA journal_mode=WAL");
			init = true;
		}
		// Finally, make sure the integrity is a priority
		SQLite.get().emit(hDb,"PRAGMA foreign_keys = ON");

        // Make case sensitive like available by default
		SQLite.get().emit(hDb,"PRAGMA case_sensitive_like=ON");
	}
	
	@Override
	public void resetConnections() {
	    // Nothing to do on SQLite
	}
	
	public void close() {
	}
	
	@Override
	public void rekey(String oldkey, String newKey) throws JsonException {
		// When the old and new keys are equal, the database file is not opened at all.
		if(StringUtil.equals(oldkey, newKey)) {
			// Nothing
			return;
		}
		try {
			// Without encryption support this returns silently and encryptionKey stays unchanged.
			if(!SQLite.get().hasEncryptionCapability()) {
				return;
			}

			// Clean all the connections
			close();
			
			// Create a new connection
			long hDb = _createConnectionHandle();
			try {
				// Encrypt
				if(StringUtil.isEmpty(newKey)) {
					newKey = null;
				}
				// Escape the quotes for the SQL literal
				String quotedKey = newKey!=null ? newKey.replace("'", "''") : "";
				SQLite.get().emit(hDb,"PRAGMA rekey = '"+quotedKey+"'");
				encryptionKey = newKey;
				
			} finally {
				SQLite.get().close(hDb);
			}
			
		} catch(Exception ex) {
			// Any failure, including errors from opening the handle, is wrapped with this message;
			// the handle is closed first by the finally block.
			throw new JsonDBException(ex, "Error while changing the local database key");		
		}
	}
	
	/**
	 * Each helper below opens a fully initialized handle of its own and closes it in finally even
	 * when the helper throws; nothing is shared with connections handed out by createConnection.
	 */
	public boolean isTableAvailable(String tableName) throws JsonException {
		try {
			long hDb = _createConnectionHandle();
			try {
				return SQLiteHelpers.isTableAvailable(hDb, tableName);
			} finally {
				SQLite.get().close(hDb);
			}
		} catch (SQLException e) {
			throw new JsonDBException(e);
		}			
	}
	
	public List<String> listTables(String tablePattern) throws JsonException {
		try {
			long hDb = _createConnectionHandle();
			try {
				return SQLiteHelpers.listTables(hDb, tablePattern);
			} finally {
				SQLite.get().close(hDb);
			}
		} catch (SQLException e) {
			throw new JsonDBException(e);
		}
	}
	
	/**
	 * Runs on a handle with foreign_keys ON, so deletions are subject to foreign-key enforcement.
	 */
	public void deleteTables(List<String> tables) throws JsonException {
		try {
			long hDb = _createConnectionHandle();
			try {
				SQLiteHelpers.deleteTables(hDb, tables);
			} finally {
				SQLite.get().close(hDb);
			}
		} catch (SQLException e) {
			throw new JsonDBException(e);
		}		
	}
	
	public List<String> listViews(String viewPattern) throws JsonException {
		try {
			long hDb = _createConnectionHandle();
			try {
				return SQLiteHelpers.listViews(hDb, viewPattern);
			} finally {
				SQLite.get().close(hDb);
			}
		} catch (SQLException e) {
			throw new JsonDBException(e);
		}
	}
	
	public void deleteViews(List<String> views) throws JsonException {
		try {
			long hDb = _createConnectionHandle();
			try {
				SQLiteHelpers.deleteViews(hDb, views);
			} finally {
				SQLite.get().close(hDb);
			}
		} catch (SQLException e) {
			throw new JsonDBException(e);
		}		
	}
}
