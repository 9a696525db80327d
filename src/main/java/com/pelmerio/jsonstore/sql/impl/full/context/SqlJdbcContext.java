package com.pelmerio.jsonstore.sql.impl.full.context;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.Lic;
import com.pelmerio.commons.util.SQLExceptionEx;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jdbc.connector.JdbcConnector;
import com.pelmerio.jdbc.util.JDBCHelpers;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.jsonstore.sql.connection.jdbc.SqlJdbcConnection;
import com.pelmerio.jsonstore.sql.impl.full.DatabaseImpl;
import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlStatement;
import com.pelmerio.sql.ddl.DDLGenerator;
import com.pelmerio.sql.ddl.DDLOptions;
import com.pelmerio.sql.ddl.MetaDatabase;
import com.pelmerio.sql.drivers.DBDriver;
import com.pelmerio.sql.drivers.db2.DB2Driver;
import com.pelmerio.sql.drivers.sqlite.SQLiteDriver;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL Context - The goal of this class is to abstract the differences between
 * SQL implementations and drivers. This is the JDBC version of the context.
 * 
 */
public class SqlJdbcContext extends SqlContextImpl {

    /**
     * Context used for SQLite drivers; it differs only in how each new JDBC connection is set up.
     */
    protected static class SQLiteJdbcContext extends SqlJdbcContext {
        protected SQLiteJdbcContext(DBDriver dbDriver, JdbcConnector connector, String schema) {
            super(dbDriver, connector, schema);
        }
    
        @Override
        public Connection createJdbcConnection() throws JsonException {
            try {
                Connection c = super.createJdbcConnection();
                
                // Initialize the connection
                try {
                    Statement st = c.createStatement();
                    try {
                        st.execute("PRAGMA foreign_keys = ON");
                        st.execute("PRAGMA case_sensitive_like=ON");
                    } finally {
                        st.close();
                    }
                } catch (SQLException ex) {
                    c.close();
                    throw ex;
                }
                
                return c;
            } catch (SQLException ex) {
                throw new JsonDBException(ex); 
            }
        }
    }
    
    
    
    public static SqlJdbcContext create(DBDriver dbDriver, JdbcConnector connector, String schema) {
    	if(dbDriver instanceof SQLiteDriver) {
    		return new SQLiteJdbcContext(dbDriver,connector,schema);    		
    	}
    	return new SqlJdbcContext(dbDriver,connector,schema);
    }

	private DBDriver dbDriver;
	private JdbcConnector connector;
	private String schema;

	public SqlJdbcContext(DBDriver dbDriver, JdbcConnector connector, String schema) {
		this.dbDriver = dbDriver;
		this.connector = connector;
		this.schema = schema;
	}
	
    /**
     * Only does work in the community edition. It opens a temporary connection, asks the driver
     * whether the database is a free one and throws if it is not. The connection is closed in the
     * finally block even when that exception is thrown.
     */
    public void checkAllowed() throws JsonException {
        if(Lic.isCommunityEdition()) {
            try {
                Connection c = createJdbcConnection();
                try {
                    boolean freeDB = dbDriver.isFreeDatabase(c);
                    if(!freeDB) {
                        throw new JsonDBException(null,"This database is not allowed with the community edition, DB {0}, driver class {1}", dbDriver, dbDriver.getDriverClass());
                    }
                } finally {
                    c.close();
                }
            } catch(SQLException ex) {
                throw new JsonDBException(ex,"Error while checking the database");
            }
        }
    }

    public JdbcConnector getJdbcConnector() {
		return connector;
	}
	
	@Override
	public String getConnectionId() {
		return connector.getConnectionId();
	}

	public String getUserName() {
		return connector.getUserName();
	}

	@Override
	public DBDriver getDbDriver() {
		return dbDriver;
	}

	@Override
	public String getSchema() {
		return schema;
	}

	/**
	 * An IOException from closing the connector is ignored, so close never fails.
	 */
	@Override
	public void close() {
		try {
			connector.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * The returned wrapper owns the new JDBC connection; closing the wrapper is how the caller
	 * releases it.
	 */
	@Override
	public SqlJdbcConnection createConnection() throws JsonException {
		return new SqlJdbcConnection(createJdbcConnection()) {
			
		    // For DB2 with native JSON and the BSON2JSONFIX flag set, non-null JSON text is first
		    // rewritten by toDb2Json. This relies on a DB2-typed driver being a DB2Driver, because
		    // of the cast below.
		    @Override
			public SqlConnection.Json createJsonFromString(String jsonAsString) throws RdbcException {
				// If DB2, then check if we have to make some cleanup
				if(getDbDriver().getDatabaseType()==DBDriver.DbType.DB2) {
					if(getDbDriver().supportsNativeJSON() && jsonAsString!=null) {
						DB2Driver db2Driver = (DB2Driver) getDbDriver();
						if(db2Driver.isBSON2JSONFIX()) {
							jsonAsString = toDb2Json(jsonAsString);
						}						
					}
				}
				// Otherwise, just the regular stuff
				return super.createJsonFromString(jsonAsString);
			}

			public boolean isOracle() {
                if(getDbDriver().getDatabaseType()==DBDriver.DbType.ORACLE) {
                    return true;
                }
                return false;
		    }

			// Binary and JSON nulls are bound through the driver so each database gets its own
			// column type; every other null kind uses the default binding.
			@Override
			public void setNullValue(PreparedStatement jdbcStmt, int index, SqlStatement.NullParameter nullValue) throws RdbcException {
				try {
					switch(nullValue) {
					case NULL_BINARY:
						dbDriver.setBinaryStream(jdbcStmt, index, null, 0L);
						break;
					case NULL_JSON:
						dbDriver.setJsonAsString(jdbcStmt, index, null);
						break;
					default:
						super.setNullValue(jdbcStmt, index, nullValue);
						break;
					}
				} catch(SQLException ex) {
					throw new RdbcException(ex);
				}
			}

			// The stream and its length go to the driver's setBinaryStream, which chooses how the
			// database binds binary data.
			public void setJdbcBlob(PreparedStatement jdbcStmt, int index, SqlConnection.Blob blob) throws RdbcException {
				try {
					blob.getLength();
					dbDriver.setBinaryStream(jdbcStmt, index, blob.getInputStream(),blob.getLength());
				} catch(SQLException ex) {
					throw new RdbcException(ex);
				}
			}

			public void setJdbcJson(PreparedStatement jdbcStmt, int index, SqlConnection.Json json) throws RdbcException {
				try {
					dbDriver.setJsonAsString(jdbcStmt, index, json.getJsonAsString());
				} catch(SQLException ex) {
					throw new RdbcException(ex);
				}
			}
		};
	}
	
	private static String toDb2Json(String s) {
		int  esc = s.indexOf('\\');
		if(esc>=0) {
			int pos = 0;
			StringBuilder b = new StringBuilder();
			// After all escapes are handled (esc < 0), the rest of the string from pos is appended
			// and the result returned.
			while(true) {
				if(esc<0) {
					b.append(s,pos,s.length());
					return b.toString();
				}
				b.append(s,pos,esc);
				char c = s.charAt(esc+1);
				switch(c) {
				case '"':
					b.append("\\\\\\\"");
					break;
				case 'u':
					b.append("\\");
					b.append(c);
					break;
				case '\\':
					b.append("\\\\\\\\");
					break;
				default:
					b.append("\\\\");
					b.append(c);
					break;
				}
				// Moves past the backslash and the escaped character, so the second backslash of a
				// \\ pair is not treated as the start of a new escape.
				pos = esc+2;
				esc = s.indexOf('\\',pos);
			}
		}
		return s;
	}
	
	// ================================================================
	// JDBC
	// ================================================================
	
	/**
	 * Create a connection to the database.
	 */
	public Connection createJdbcConnection() throws JsonException {
		// The caller owns the returned connection and must close it.
		try {
			Connection c = connector.createConnection();
			return c;
		} catch (SQLException ex) {
			throw new JsonDBException(ex);
		}
	}


	// ================================================================
	// Management of tables and views
	// ================================================================
	

	/**
	 * Check if a table exist.
	 */
	@Override
	public boolean isTableAvailable(String tableName) throws JsonException {
		// The lookup runs in the context's schema on a short-lived connection.
		try {
			Connection connection = connector.createConnection();
			try {
			    return JDBCHelpers.isTableAvailable(connection,getSchema(),tableName);
			} finally {
				connection.close();
			}
		} catch (SQLException ex) {
			throw new JsonDBException(ex);
		}
	}

	/**
	 * This functions retrieves all tables from the default schema.
	 * 
	 * @return a list of table names
	 */
	@Override
	public List<String> listTables(String tablePattern) throws JsonException {
		try {
			Connection connection = connector.createConnection();
			try {
			    return JDBCHelpers.listTables(connection, getSchema(), tablePattern, true);
			} finally {
				connection.close();
			}
		} catch (SQLException ex) {
			throw new JsonDBException(ex);
		}
	}

	/**
	 * This functions drops a list of tables.
	 */
	@Override
	public void deleteTables(List<String> tables) throws JsonException {
		// Fails before any connection is opened when DDL is disabled; an empty list then returns
		// without connecting.
		checkEmitDDL();
		try {
			if(tables.size()>0) {
				Connection connection = connector.createConnection();
				try {
					// For DB2 FTS, we first remove the FTS indexes
					if(getDbDriver() instanceof DB2Driver) {
						if (getDbDriver().supportsFullTextSearch()) {
							deleteDB2Indexes(connection,tables);
						}
					}
					
					// Then drop the table
					JDBCHelpers.dropTables(connection, getSchema(), tables);
				} finally {
					connection.close();
				}					
			}
		} catch (SQLException ex) {
			throw new JsonDBException(ex);
		}
	}
	
	/**
	 * When the connection has no schema, the default schema is the user name in upper case; a name
	 * written as SCHEMA.TABLE sets the schema for that entry. All matching index names are
	 * gathered first with one reused prepared statement, and only after it is closed are the
	 * indexes dropped one by one.
	 */
	private void deleteDB2Indexes(Connection connection, List<String> tables) throws SQLException {
		if (getDbDriver().supportsFullTextSearch()) {
			List<String> allIndexes = null;
			PreparedStatement pstmt = connection.prepareStatement("SELECT INDSCHEMA, INDNAME FROM SYSIBMTS.TSINDEXES WHERE TABSCHEMA=? AND TABNAME=?");
			try {
				String db2schema = getSchema();
				if(StringUtil.isEmpty(db2schema)) {
					db2schema = getUserName().toUpperCase();
				} else {
					db2schema = db2schema.toUpperCase();
				}
				for (int i = 0; i < tables.size(); i++) {
			        String table = tables.get(i);
			        // Extract true table name and schema
			        int pos = table.indexOf('.');
			        if(pos>=0) {
			        	db2schema = table.substring(0,pos);
			        	table = table.substring(pos+1);
			        }
			        
			        // Check schema
			        if(StringUtil.isEmpty(db2schema)) {
						// An empty schema can't be matched against the catalog, so the whole drop
						// stops here before any index or table is removed.
						throw new SQLExceptionEx(null,"Schema should be defined at the connection level to create FTS indexes");
			        }

			        pstmt.setString(1, db2schema);
			        pstmt.setString(2, table);
			        ResultSet rs = pstmt.executeQuery();
			        try {
			        	while(rs.next()) {
			        		String idxSchema = rs.getString(1);
			        		String idxName = rs.getString(2);
			        		if(allIndexes==null) {
			        			allIndexes = new ArrayList<String>();
			        		}
			        		// Kept as schema.name so the DROP INDEX command names the index fully.
			        		allIndexes.add(idxSchema+'.'+idxName);
			        	}
			        } finally {
						rs.close();
			        }
				}
			} finally {
				pstmt.close();
			}
			
			// If there are some indexes, drop them
			if(allIndexes!=null) {
				for(int i=0; i<allIndexes.size(); i++) {
					deleteDB2Index(connection,allIndexes.get(i));
				}
			}
		}
	}
	
	/**
	 * A failed index drop is logged and skipped, so the other indexes and the table drops still
	 * run.
	 */
	private void deleteDB2Index(Connection connection, String name) throws SQLException {
		try {
			callDB2TSAdmin(connection, "DROP INDEX "+name+" FOR TEXT");
		} catch(SQLException ex) {
			Platform.log(ex);
		}
	}

	/**
	 * This functions retrieves all views from the default schema.
	 * 
	 * @return a list of view names
	 */
	@Override
	public List<String> listViews(String viewPattern) throws JsonException  {
		try {
			Connection connection = connector.createConnection();
			try {
			    return JDBCHelpers.listViews(connection, getSchema(), viewPattern, true);
			} finally {
				connection.close();
			}
		} catch (SQLException ex) {
			throw new JsonDBException(ex);
		}
	}

	/**
	 * This functions drops a list of views.
	 */
	@Override
	public void deleteViews(List<String> views) throws JsonException {
		checkEmitDDL();
		try {
			if(views.size()>0) {
				Connection connection = connector.createConnection();
				try {
					JDBCHelpers.dropViews(connection, getSchema(), views);
				} finally {
					connection.close();
				}					
			}
		} catch (SQLException ex) {
			throw new JsonDBException(ex);
		}
	}

	/**
	 * Deploy a model against the actual database.
	 * 
	 */
	@Override
	public void deploy(MetaDatabase database, DDLOptions options) throws JsonException {
		// The statements are generated first and then run; emitDdl does the DDL permission check,
		// so generateDDL alone works even when emitting is turned off.
		List<String> statements = generateDDL(database,options);
		emitDdl(statements);
	}
	
	/**
	 * This function generates statements that can be used to deploy the model.
	 */
	@Override
	public List<String> generateDDL(MetaDatabase database, DDLOptions options) throws JsonException {
		try {
			// The driver supplies a generator set up with the given options, so the SQL dialect
			// depends on the database type.
			DDLGenerator gen = getDbDriver().getDDLGenerator(options);
			return gen.generateDDL(database);
		} catch (SQLException ex) {
			throw new JsonDBException(ex);
		}
	}

	/**
	 * Execute a list of DDL statements.
	 */
	@Override
	public void emitDdl(List<String> ddl) throws JsonException {
		checkEmitDDL();
		try {
			Connection connection = connector.createConnection();
			try {
				// All statements are sent as one batch on a single connection.
				JDBCHelpers.sendDDLBatch(connection, ddl);
			} finally {
				connection.close();
			}
		} catch (SQLException ex) {
			throw new JsonDBException(ex);
		}
	}

	/**
	 * Does something only for DB2 drivers; for any other driver the call does nothing.
	 */
	@Override
	public void updateFTSIndex(DatabaseImpl database, boolean async) throws JsonException {
		try {
			if(getDbDriver() instanceof DB2Driver) {
				updateDB2FTSIndex(database, async);
			}
		} catch (SQLException ex) {
			throw new JsonDBException(ex);
		}
	}

	private void updateDB2FTSIndex(DatabaseImpl database, boolean async) throws JsonException, SQLException {
		// Only when the driver supports full text search
		if (getDbDriver().supportsFullTextSearch()) {
			Connection connection = connector.createConnection();
			try {
				// The text index name is the full-text search table name with _FT added, for
				// example a table named DOCS gives DOCS_FT.
				String indexName = SqlUtils.getFtSearchTableName(database)+"_FT";
				callDB2TSAdmin(connection, "UPDATE INDEX "+indexName+" FOR TEXT");
			} finally {
				connection.close();
			}
		}
	}
	
	/**
	 * The admin command text is bound as the first parameter with the locale fixed to en_US, and
	 * the second parameter is registered as a VARCHAR output.
	 */
	private void callDB2TSAdmin(Connection connection, String cmd) throws SQLException {
		String sql = "CALL SYSPROC.SYSTS_ADMIN_CMD(?,'en_US',?)";
		CallableStatement cstmt = connection.prepareCall(sql);
		try {
			cstmt.setString(1, cmd);
			cstmt.registerOutParameter(2, java.sql.Types.VARCHAR);
			cstmt.executeUpdate();
			cstmt.getString(2);
		} finally {
			cstmt.close();
		}
	}

	/**
	 * Prints the toDb2Json result for the five characters b\"a, which is b\\\"a: the \" pair turns
	 * into three backslashes and a quote.
	 */
	public static final void main(String[] args) {
		String s = toDb2Json("b\\\"a");
		System.out.println(s);
	}
}
