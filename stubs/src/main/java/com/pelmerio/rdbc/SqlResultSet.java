// Stand-in for the maker's library, written from its callers.
package com.pelmerio.rdbc;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.TimeZone;

/**
 * Rows returned by a query; column indexes start at 1.
 */
public interface SqlResultSet {

	public SqlStatement getStatement();

	/** When set, closing the result set also closes its statement. */
	public void setCloseStatement(boolean closeStatement);

	public boolean next() throws RdbcException;

	public boolean skip(int count) throws RdbcException;

	public int getColumnCount() throws RdbcException;

	public String getColumnName(int index) throws RdbcException;

	public Object get(int index) throws RdbcException;

	public short getShort(int index) throws RdbcException;

	public int getInt(int index) throws RdbcException;

	public long getLong(int index) throws RdbcException;

	public double getDouble(int index) throws RdbcException;

	public String getString(int index) throws RdbcException;

	public Timestamp getTimestamp(int index, TimeZone timeZone) throws RdbcException;

	public InputStream getBinaryStream(int index) throws RdbcException;

	public void close();
}
