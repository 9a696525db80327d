/*
 * Runs one borrowed JDBC PreparedStatement for a cached SQL text: it binds parameters, executes
 * queries, updates and batches, and maps SQLExceptions to rdbc exceptions. Parameters arrive as an
 * array, List or Map, and setParameters normalises them before each execution; setParameter then
 * picks the JDBC setter from each value's Java type. A query returns a result set whose close can
 * also close this statement. close hands the PreparedStatement back to its JdbcPreparedStatement
 * for pooling. Updates with option bit 1 record the first generated key for getAutoIncValue.
 */
package com.pelmerio.jsonstore.sql.connection.jdbc;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.rdbc.RdbcConnectionClosedException;
import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;
import com.pelmerio.rdbc.impl.SqlStatementImpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class SqlJdbcStatement extends SqlStatementImpl {
	/**
	 * Owner of jdbcStmt; it supplies the SQL, the order of named parameters and the release path.
	 */
	private SqlJdbcConnection.JdbcPreparedStatement statement;
    private PreparedStatement jdbcStmt;
    /**
     * The option bits the statement was prepared with; bit 1 means generated keys are read after
     * updates.
     */
    private int options;
    /**
     * Holds -1 after any update that produced no generated key; only executeUpdate sets it.
     */
    private int lastAutoInc;
    
    // SQL states that mean the connection is lost
    private final static List<String> FAILURE_SQL_STATES = Arrays.asList("08004", "08006", "08007", "08003");

    public SqlJdbcStatement(SqlJdbcConnection connection, SqlJdbcConnection.JdbcPreparedStatement statement, PreparedStatement jdbcStmt, int options) {
    	super(connection);
        this.statement = statement;
        this.jdbcStmt = jdbcStmt;
        this.options = options;
    }
    
    public String getSql() {
    	return statement.getSql();
    }
    
	public String getActualSql() {
		return statement.getJdbcSql();
	}
	
    public void close() {
        try {
            // Returns the PreparedStatement to its owner, which keeps it or closes it. Dropping
            // the reference stops this wrapper from using a statement that another wrapper may now
            // hold.
            statement.release(jdbcStmt);
        } catch ( SQLException ex ) {
        }
        jdbcStmt = null;
    }

	public int getAutoIncValue() throws RdbcException {
		return lastAutoInc;
	}

	@Override
	public SqlJdbcConnection getConnection() throws RdbcException {
		return (SqlJdbcConnection)super.getConnection();
	}

	@Override
	public void setFetchSize(int fetchSize) throws RdbcException {
		try {
			jdbcStmt.setFetchSize(fetchSize);
		} catch(SQLException ex) {
			throw new RdbcException(ex,"Error while setting the statement fetch size, SQL:\n{0}", getActualSql());
		}
	}

	
	// Wrap the result set to release the statement when closed
	private SqlResultSet wrap( ResultSet rs, final boolean closeStatement ) {
		return new SqlJdbcResultSet(this,rs) {
			@Override
			public void close() {
				super.close();
				if(closeStatement) {
					// When the caller asked for it, closing the result set also releases the
					// statement, so one close ends both.
					SqlJdbcStatement.this.close();
				}
			}
		};
	}
	
    public SqlResultSet executeQuery( Object parameters, boolean closeStatement ) throws RdbcException {
           try {
               setParameters(parameters);
               return wrap( jdbcStmt.executeQuery(), closeStatement);
           } catch(SQLException ex) {

               try{
                   // A statement that is already closed means the connection went away; if
                   // isClosed itself fails, that failure is ignored and the checks go on.
                   if(jdbcStmt.isClosed()){
                       throw new RdbcConnectionClosedException(ex, "Connection closed");
                   }
               }catch(SQLException ex2){
                   //ignore    
               }

               if(FAILURE_SQL_STATES.contains(ex.getSQLState())){
                   throw new RdbcConnectionClosedException(ex, "Connection closed");
               }

                
               // Parameter values appear in the message only in development mode.
               if(Platform.isDevelopment()) {
                   throw new RdbcException(ex,"Error executing query, SQL=\n{0}\nParams={1}\n",statement.getJdbcSql(),toString(parameters));
               } else {
                   throw new RdbcException(ex,"Error executing query, SQL=\n{0}",statement.getJdbcSql());
               }
           }
    }
    
	@Override
	protected int executeUpdate(Object parameters, boolean closeStatement) throws RdbcException {
		try {
			// Reset first, so a failed or keyless update never reports the key of an earlier one.
			lastAutoInc = -1;
			setParameters(parameters);
			try {
				// Option 1: return the auto-increment value
				if((options&1)!=0) {
					int res = jdbcStmt.executeUpdate();
					ResultSet rs = jdbcStmt.getGeneratedKeys();
					try {
						// Only the first column of the first generated row is kept, as an int.
						if(rs.next()) {
							lastAutoInc = rs.getInt(1);
						}
					} finally {
						rs.close();						
					}
					return res;
				} else {
					return jdbcStmt.executeUpdate();
				}
			} finally {
				if(closeStatement) {
					// Closes the JDBC statement directly; if close() runs later, release finds it
					// closed and does not pool it.
					jdbcStmt.close(); 
				}
			}
		} catch(SQLException ex) {
			if(Platform.isDevelopment()) {
				throw new RdbcException(ex,"Error executing update, SQL=\n{0}\nParams={1}\n",statement.getJdbcSql(),toString(parameters));
			} else {
				throw new RdbcException(ex,"Error executing update, SQL=\n{0}",statement.getJdbcSql());
			}
		}
	}

	private String toString(Object parameters) {
	    try {
	        // Passes the largest int as the limit. Any formatting failure is returned as text, so
	        // the original SQL error is still reported.
	        return StringUtil.toString(parameters, Integer.MAX_VALUE);
	    } catch(Exception ex) {
	        return ex.toString();
	    }
	}

	public void addBatchUpdate(Object...parameters) throws RdbcException {
		try{
			// Varargs are normalised as in single calls, so addBatchUpdate(list) binds the items
			// of the list.
			setParameters(parameters);
			jdbcStmt.addBatch();
		} catch(SQLException ex) {
			if(Platform.isDevelopment()) {
				throw new RdbcException(ex,"Error executing batch update, SQL=\n{0}\nParams={1}\n",statement.getJdbcSql(),toString(parameters));
			} else {
				throw new RdbcException(ex,"Error executing batch update, SQL=\n{0}",statement.getJdbcSql());
			}
		}
	}

	public void executeBatchUpdate(boolean closeStatement) throws RdbcException {
		try {
			try {
				// The per-row update counts are discarded; only a failure is reported.
				jdbcStmt.executeBatch();
			} finally {
				if(closeStatement) {
					jdbcStmt.close(); 
				}				
			}
		} catch(SQLException ex) {
			throw new RdbcException(ex,"Batch Execution SQL=\n{0}",statement.getJdbcSql());
		}
	}

	private void setParameters(Object parameters) throws RdbcException, SQLException {
		// Null means no parameters; a single value that is not an array, List or Map falls through
		// every branch below and also binds nothing.
		if(parameters==null) {
			return;
		}
		if(parameters instanceof Object[]) {
			Object[] o = (Object[])parameters;
			// Unwraps a lone collection passed through varargs, e.g. Object[]{ List.of(5, "a") }
			// binds 5 and "a" instead of rejecting the List as an unknown type.
			if(o.length==1) {
				if(o[0] instanceof Object[] || o[0] instanceof List || o[0] instanceof Map) {
					parameters = o[0];
				}
			}
		}
		if(parameters instanceof Map) {
			// Named parameters bind in the order the SQL declares them, e.g. names [id, name] with
			// a map holding only id bind id at index 1 and a VARCHAR null at index 2. Without a
			// name list the map binds nothing.
			List<String> params = statement.getNamedParameters();
			if(params!=null) {
    			Map<?,?> m = (Map<?,?>)parameters;
    			int n = params.size();
    			for(int i=0; i<n; i++) {
    				setParameter(i+1,m.get(params.get(i)));
    			}
			}
		} else if(parameters instanceof Object[]) {
			Object[] o = (Object[])parameters;
			for(int i=0; i<o.length; i++) {
				setParameter(i+1,o[i]);
			}
		} else if(parameters instanceof List<?>) {
			List<?> l = (List<?>)parameters;
			for(int i=0; i<l.size(); i++) {
				setParameter(i+1,l.get(i));
			}
		}
	}
	
	private void setParameter(int index, Object value) throws RdbcException, SQLException {
		if(value==null) {
			// An untyped Java null is sent as a VARCHAR null; a NullParameter is needed when the
			// column wants another SQL type.
			jdbcStmt.setNull(index, Types.VARCHAR);
		} else if(value instanceof SqlStatement.NullParameter) {
			getConnection().setNullValue(jdbcStmt,index,(SqlStatement.NullParameter)value);
		} else if(value instanceof String) {
			jdbcStmt.setString(index,(String)value);
		} else if(value instanceof Short) {
			jdbcStmt.setShort(index,(Short)value);
		} else if(value instanceof Integer) {
			jdbcStmt.setInt(index,(Integer)value);
		} else if(value instanceof Long) {
			jdbcStmt.setLong(index,(Long)value);
		} else if(value instanceof Float) {
			jdbcStmt.setFloat(index,(Float)value);
		} else if(value instanceof Double) {
			jdbcStmt.setDouble(index,(Double)value);
		} else if(value instanceof Timestamp) {
			jdbcStmt.setTimestamp(index,(Timestamp)value);
		} else if(value instanceof Calendar) {
			Calendar cal = (Calendar)value;
			// The calendar is passed along so the driver converts the instant using the calendar's
			// zone.
			jdbcStmt.setTimestamp(index, new Timestamp(cal.getTimeInMillis()), cal);
		} else if(value instanceof SqlConnection.Blob) {
			SqlConnection.Blob b = (SqlConnection.Blob)value;
			getConnection().setJdbcBlob(jdbcStmt, index, b);
		} else if(value instanceof SqlConnection.Json) {
			SqlConnection.Json json = (SqlConnection.Json)value;
			getConnection().setJdbcJson(jdbcStmt, index, json);
		} else {
			// Any other type, e.g. Boolean or java.util.Date, is rejected with its index and the
			// SQL.
			throw new RdbcException(null,"Unknown data type {0} in prepared statement (index: {1}), SQL:\n{2}", value.getClass(), index, getActualSql());
		}
	}


}
