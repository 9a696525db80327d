/*
 * Adapts a plain JDBC Connection to the rdbc connection layer: it switches auto-commit for
 * transactions, binds typed nulls, blobs and JSON onto JDBC prepared statements, and prepares
 * statements for each SQL text. Each JdbcPreparedStatement keeps a small stack of idle
 * PreparedStatements. createSqlStatement pops one, or prepares a new one from the option bits, and
 * wraps it in a SqlJdbcStatement. When that wrapper closes, it hands the statement back through
 * release, which pools it again or closes it. The inner class reads the caching flag from its
 * enclosing connection.
 */
package com.pelmerio.jsonstore.sql.connection.jdbc;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.io.NullInputStream;
import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlStatement;
import com.pelmerio.rdbc.impl.SqlConnectionImpl;
import com.pelmerio.rdbc.impl.SqlStatementImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC Connection
 */
public class SqlJdbcConnection extends SqlConnectionImpl {
    /**
     * Initial value of cacheStatements for every new connection.
     */
    public static final boolean DEFAULT_CACHE_JDBCSTATEMENT = true;
    /**
     * Upper bound on idle PreparedStatements kept for one cached SQL; release closes any statement
     * that would go past it.
     */
    public static final int MAX_JDBCSTATEMENTS = 8;
    public static final boolean TRACE_CONNECTIONS = false;
    public static int nconn, nstmt;

    private Connection jdbcConnection;
    /**
     * When true, closing a SqlJdbcStatement returns its PreparedStatement to the pool for that SQL
     * instead of closing it.
     */
    private boolean cacheStatements;

    public SqlJdbcConnection(Connection jdbcConnection) {
        this.jdbcConnection = jdbcConnection;
        this.cacheStatements = DEFAULT_CACHE_JDBCSTATEMENT;
    }

    public boolean isCacheStatements() {
        return cacheStatements;
    }
    public void setCacheStatements(boolean cacheStatements) {
        this.cacheStatements = cacheStatements;
    }

    /**
     * Return true if the target database is an Oracle server.
     */
    protected boolean isOracle() {
        // Fixed at false in this class, so createSqlStatement asks for generated keys with
        // RETURN_GENERATED_KEYS unless an override answers true.
        return false;
    }
    
    @Override
    protected CachedStatement createCachedStatement( String sql, String jdbcSql, int options, List<String> namedParameters ) {
        // Each cached SQL gets one JdbcPreparedStatement bound to this connection, and it owns the
        // pool of JDBC statements prepared for jdbcSql.
        return new JdbcPreparedStatement(this,sql,jdbcSql,options,namedParameters);
    }
    
    @Override
    public void close() {
        // Base-class cleanup runs first, while the JDBC connection is still open. Nulling the
        // field afterwards makes a second close skip the JDBC call and leaves getJdbcConnection
        // returning null.
        super.close();
        if(jdbcConnection!=null) {
            // Force to close the connection
            try {
                jdbcConnection.close();
            } catch(Exception ex) {
                // Log and ignore any errors
                Platform.log(ex);
            }
            jdbcConnection = null;
        }
    }
    
    public Connection getJdbcConnection() throws RdbcException {
        return jdbcConnection;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // Transaction
    ///////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void initTransaction() throws RdbcException {
        try {
            // With auto-commit off, every later statement joins one transaction until
            // termTransaction commits it or rolls it back.
            getJdbcConnection().setAutoCommit(false);
        } catch (SQLException ex) {
            throw new RdbcException(ex);
        }
    }
    
    @Override
    protected void termTransaction(boolean aborted) throws RdbcException {
        try {
            try {
                if(aborted) {
                    getJdbcConnection().rollback();
                } else {
                    getJdbcConnection().commit();
                }
            } finally {
                // Auto-commit is restored in a finally block, so the connection leaves transaction
                // mode even when commit or rollback throws; any failure is rethrown as
                // RdbcException.
                getJdbcConnection().setAutoCommit(true);
            }
        } catch(Exception ex) {
            throw new RdbcException(ex);
        }
    }
    

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Content manipulation
    ///////////////////////////////////////////////////////////////////////////////////////////
    
    public void setNullValue(PreparedStatement jdbcStmt, int index, SqlStatement.NullParameter nullValue) throws RdbcException {
        try {
            // Picks the SQL type the driver needs for a typed null, e.g. NULL_DATE is bound as a
            // TIMESTAMP null; NULL_JSON uses VARCHAR, matching setJdbcJson, which stores JSON as a
            // string.
            switch(nullValue) {
                case NULL_VARCHAR: jdbcStmt.setNull(index, Types.VARCHAR); break; 
                case NULL_INT:     jdbcStmt.setNull(index, Types.INTEGER); break; 
                case NULL_DOUBLE:  jdbcStmt.setNull(index, Types.DOUBLE); break; 
                case NULL_DATE:    jdbcStmt.setNull(index, Types.TIMESTAMP); break; 
                case NULL_BINARY:  jdbcStmt.setBinaryStream(index, new NullInputStream(), 0); break; // Not null, actually...
                case NULL_JSON:    jdbcStmt.setNull(index, Types.VARCHAR); break;
            }
        } catch(SQLException ex) {
            throw new RdbcException(ex);
        }
    }
    
    public void setJdbcBlob( PreparedStatement jdbcStmt, int index, SqlConnection.Blob blob ) throws RdbcException {
        try {
            // The declared length goes with the stream so the driver knows how many bytes to read
            // from the blob.
            jdbcStmt.setBinaryStream(index, blob.getInputStream(), blob.getLength());
        } catch(SQLException ex) {
            throw new RdbcException(ex);
        }
    }
    public void setJdbcJson( PreparedStatement jdbcStmt, int index, SqlConnection.Json json ) throws RdbcException {
        try {
            String s = json.getJsonAsString();
            // A null JSON string becomes a VARCHAR null rather than an empty string.
            if(s!=null) {
                jdbcStmt.setString(index, json.getJsonAsString());
            } else {
                jdbcStmt.setNull(index, Types.VARCHAR);
            }
        } catch(SQLException ex) {
            throw new RdbcException(ex);
        }
    }
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    // Prepared statement
    ///////////////////////////////////////////////////////////////////////////////////////////
    
    public class JdbcPreparedStatement extends CachedStatement {
    	/**
    	 * Connection that prepares new JDBC statements and is handed to each SqlJdbcStatement
    	 * wrapper.
    	 */
    	private SqlJdbcConnection connection;
        /**
         * Idle PreparedStatements used as a stack: createSqlStatement takes from the end and
         * release appends. The list is only allocated when caching is on at construction.
         */
        private ArrayList<PreparedStatement> jdbcStatements;
        
        JdbcPreparedStatement(SqlJdbcConnection connection, String sql, String jdbcSql, int options, List<String> namedParameters) {
            super(sql,jdbcSql,options,namedParameters);
            this.connection = connection;
            if(isCacheStatements()) {
                this.jdbcStatements = new ArrayList<PreparedStatement>();
            }
        }
        
        @Override
        public void close() {
            // Closes each pooled statement and ignores individual failures, so one bad statement
            // does not keep the rest open, then empties the pool.
            if(isCacheStatements()) {
                for(int i=0; i<jdbcStatements.size(); i++) {
                    try {
                        jdbcStatements.get(i).close();
                    } catch (SQLException e) {
                        // Ignore error
                    }
                }
                this.jdbcStatements.clear();
            }
        }
        
        @Override
        public SqlStatementImpl createSqlStatement() throws RdbcException {
            try {
                if(isCacheStatements()) {
                    // Try to get one 
                    PreparedStatement pstmt = null;
                    // Pops under the same lock that release uses to push, so two threads never
                    // receive the same PreparedStatement.
                    synchronized(this) {
                    	int idx = jdbcStatements.size()-1;
                        if(idx>=0) {
                            pstmt = jdbcStatements.get(idx);
                            jdbcStatements.remove(idx);
                        }
                    }
                    if(pstmt!=null) {
                        // A reused statement keeps the result-set type it was prepared with, which
                        // matches getOptions because this pool belongs to one SQL and one option
                        // set.
                        return new SqlJdbcStatement(connection,this,pstmt,getOptions());
                    }
                }
                // Option 1: return the auto-increment value
                if((getOptions()&1)!=0) {
                    if(isOracle()) {
                        // Ask for the DOCID column as the generated key
                    	PreparedStatement p = connection.jdbcConnection.prepareStatement(getJdbcSql(), new String[] {"DOCID"});
                        return new SqlJdbcStatement(connection,this,p,getOptions());
                    } else {
                        PreparedStatement p = connection.jdbcConnection.prepareStatement(getJdbcSql(), Statement.RETURN_GENERATED_KEYS);
                        return new SqlJdbcStatement(connection,this,p,getOptions());
                    }
                } else {
                    // Option 2: scrollable
                    int rsType = ResultSet.TYPE_FORWARD_ONLY;
                    if((getOptions()&2)!=0) {
                        rsType = ResultSet.TYPE_SCROLL_INSENSITIVE;
                    }
                    PreparedStatement p = connection.jdbcConnection.prepareStatement(getJdbcSql(), rsType, ResultSet.CONCUR_READ_ONLY);
                    // Asks the driver to fetch 32 rows per round trip;
                    // SqlJdbcStatement.setFetchSize can change this later.
                    p.setFetchSize(32);
                    return new SqlJdbcStatement(connection,this,p,getOptions());
                }
                
            } catch ( SQLException ex ) {
                throw new RdbcException(ex,"Error while creating request\n{0}",getJdbcSql());
            }
        }
        
        public void release( PreparedStatement jdbcStmt ) throws SQLException {
            // Example: with 8 statements already pooled, a ninth released statement is closed
            // instead of kept.
            if(!isCacheStatements() || jdbcStatements.size()>=MAX_JDBCSTATEMENTS) {
                jdbcStmt.close();
            } else {
                // Do not cache if closed
                if(!jdbcStmt.isClosed()) {
                    synchronized(this) {
                        jdbcStatements.add(jdbcStmt);
                    }
                }
            }
        }
    }
    
}
