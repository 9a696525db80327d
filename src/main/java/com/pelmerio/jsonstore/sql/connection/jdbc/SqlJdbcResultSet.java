/*
 * Exposes a JDBC ResultSet through the rdbc result-set API and turns every SQLException into an
 * RdbcException that carries the statement's JDBC SQL. The base class drives row movement through
 * _next and _skip, and the column accessors read the current row by JDBC's 1-based index. The
 * metadata and the SQLite check are computed on first use and kept for the life of the result set.
 * SqlJdbcStatement creates it as an anonymous subclass whose close can also release the statement.
 */
package com.pelmerio.jsonstore.sql.connection.jdbc;

import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.impl.SqlResultSetImpl;
import com.pelmerio.rdbc.impl.SqlStatementImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public abstract class SqlJdbcResultSet extends SqlResultSetImpl {

	private ResultSet rs;
	/**
	 * Fetched lazily by getJdbcResultSetMetaData and reused by getColumnCount and getColumnName.
	 */
	private ResultSetMetaData metaData;
	/**
	 * Null until the first getBinaryStream call decides whether the driver is SQLite; it is boxed
	 * so that "not yet checked" differs from false.
	 */
	private Boolean is_sqlite;
	
	public SqlJdbcResultSet(SqlStatementImpl st, ResultSet rs) {
		super(st);
		this.rs = rs;
	}

	public ResultSet getJdbcResultSet() {
		return rs;
	}
	
	public ResultSetMetaData getJdbcResultSetMetaData() throws RdbcException {
		if(metaData==null) {
			try {
				metaData = rs.getMetaData();
			} catch (SQLException ex) {
				throw new RdbcException(ex,"Error accessing result set meta data(), SQL:\n{0}",getStatement().getActualSql());
			}
		}
		return metaData;
	}
	
	@Override
	public void close() {
		// Nulling rs after closing makes a repeated close skip the JDBC call; close errors are
		// dropped.
		super.close();
		if(rs!=null) {
		    try {
		        rs.close();
		    } catch (SQLException ex) {
		    }
		    rs = null;
		}
	}
	
	@Override
	protected boolean _skip(int delta) throws RdbcException {
	    try {
	        // Forward-only results cannot jump, so they are stepped row by row; scrollable ones
	        // move with a single relative() call.
	        int type = rs.getType();
            if(type==ResultSet.TYPE_FORWARD_ONLY) {
                // Steps through the base next(), e.g. a delta of 3 calls it up to three times and
                // returns false as soon as rows run out; a delta of zero or less returns true
                // without moving.
                for(int i=0; i<delta; i++) {
                    if(!next()) {
                        return false;
                    }
                }
                return true;
            } else if(rs.relative(delta)) {
                return true;
            } else {
                return false;
            }
	    } catch(SQLException ex) {
	        throw new RdbcException(ex, "Error calling skip(), SQL:\n{0}",getStatement().getActualSql());
	    }
	}
	
	@Override
	protected boolean _next() throws RdbcException {
		try {
			return rs.next();
		} catch (SQLException ex) {
		    throw new RdbcException(ex,"Error calling next(), SQL:\n{0}",getStatement().getActualSql());
		}
	}

	@Override
	public int getColumnCount() throws RdbcException {
		try {
			return getJdbcResultSetMetaData().getColumnCount();
		} catch (SQLException ex) {
		    throw new RdbcException(ex,"Error getting column count, SQL:\n{0}",getStatement().getActualSql());
		}
	}

    @Override
    public String getColumnName(int index) throws RdbcException {
        try {
            return getJdbcResultSetMetaData().getColumnName(index);
        } catch (SQLException ex) {
            throw new RdbcException(ex,"Error getting column name, SQL:\n{0}",getStatement().getActualSql());
        }
    }

    @Override
	public Object get(int index) throws RdbcException {
		try {
		    // The driver chooses the returned Java type from the column's SQL type.
		    return rs.getObject(index);
		} catch (SQLException ex) {
            throw new RdbcException(ex,"Error getting value #{0}, SQL:\n{1}", index, getStatement().getActualSql());
		}
	}

	@Override
	public short getShort(int index) throws RdbcException {
		try {
		    // JDBC returns 0 for a SQL NULL here, as it does in getInt, getLong and getDouble.
		    return rs.getShort(index);
		} catch (SQLException ex) {
            throw new RdbcException(ex,"Error getting value #{0}, SQL:\n{1}", index, getStatement().getActualSql());
		}
	}

	@Override
	public int getInt(int index) throws RdbcException {
		try {
		    return rs.getInt(index);
		} catch (SQLException ex) {
            throw new RdbcException(ex,"Error getting value #{0}, SQL:\n{1}", index, getStatement().getActualSql());
		}
	}

	@Override
	public long getLong(int index) throws RdbcException {
		try {
		    return rs.getLong(index);
		} catch (SQLException ex) {
            throw new RdbcException(ex,"Error getting value #{0}, SQL:\n{1}", index, getStatement().getActualSql());
		}
	}

	@Override
	public double getDouble(int index) throws RdbcException {
		try {
		    return rs.getDouble(index);
		} catch (SQLException ex) {
            throw new RdbcException(ex,"Error getting value #{0}, SQL:\n{1}", index, getStatement().getActualSql());
		}
	}

	@Override
	public String getString(int index) throws RdbcException {
		try {
		    return rs.getString(index);
		} catch (SQLException ex) {
            throw new RdbcException(ex,"Error getting value #{0}, SQL:\n{1}", index, getStatement().getActualSql());
		}
	}

	@Override
	public Timestamp getTimestamp(int index, TimeZone timeZone) throws RdbcException {
		try {
			// The calendar's zone tells the driver how to read a stored date-time that carries no
			// zone of its own.
			GregorianCalendar cal = new GregorianCalendar(timeZone);
		    return rs.getTimestamp(index,cal);
		} catch (SQLException ex) {
            throw new RdbcException(ex,"Error getting value #{0}, SQL:\n{1}", index, getStatement().getActualSql());
		}
	}
	
    @Override
    public InputStream getBinaryStream(int index) throws RdbcException {
        if(is_sqlite==null) {
            Connection c = ((SqlJdbcConnection)getStatement().getConnection()).getJdbcConnection();
            // Detected once per result set from the class name of the underlying JDBC connection.
            is_sqlite = c.getClass().getName().equals("org.sqlite.SQLiteConnection");
        }
        if(is_sqlite) {
            // For SQLite the whole value is read into memory as bytes and served from a byte-array
            // stream.
            return getBinaryStreamFromBytes(index);
        } else {
            try {
                return rs.getBinaryStream(index);
            } catch (SQLException ex) {
                throw new RdbcException(ex,"Error getting value #{0}, SQL:\n{1}",index,this.getStatement().getActualSql());
            }
        }
    }
    
    // Reads the value as bytes, used for SQLite
    private InputStream getBinaryStreamFromBytes(int index) throws RdbcException {
        try {
            byte[] b = rs.getBytes(index);
            // A SQL NULL gives null bytes, so the caller gets null rather than an empty stream.
            return b!=null ? new ByteArrayInputStream(b) : null;
        } catch (SQLException ex) {
            throw new RdbcException(ex,"Error getting value #{0}, SQL:\n{1}",index,this.getStatement().getActualSql());
        }
    }
}
