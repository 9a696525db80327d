// Stand-in for the maker's library, written from its callers.
package com.pelmerio.rdbc;

/**
 * A prepared statement. Parameters are given as values, one array/List (positional) or one Map
 * (named parameters).
 */
public interface SqlStatement {

	/** Typed SQL NULL values. */
	public enum NullParameter {
		NULL_VARCHAR, NULL_INT, NULL_DOUBLE, NULL_DATE, NULL_BINARY, NULL_JSON
	}

	public SqlConnection getConnection() throws RdbcException;

	public String getSql();

	public String getActualSql();

	public SqlResultSet executeQuery(Object... parameters) throws RdbcException;

	public int executeUpdate(Object... parameters) throws RdbcException;

	public int getAutoIncValue() throws RdbcException;

	public void setFetchSize(int fetchSize) throws RdbcException;

	public void addBatchUpdate(Object... parameters) throws RdbcException;

	public void executeBatchUpdate() throws RdbcException;

	public void close();
}
