// Stand-in for the maker's library, written from its callers.
package com.pelmerio.rdbc;

import com.pelmerio.commons.json.JsonFactory;

import java.io.Closeable;
import java.io.InputStream;

/**
 * A connection to a SQL database. Statements take positional '?' or named ':name' parameters;
 * named parameters are bound from a Map.
 */
public interface SqlConnection {

	/** Binary value passed as a statement parameter; closing it closes its stream. */
	public interface Blob extends Closeable {
		public InputStream getInputStream() throws RdbcException;
		public long getLength();
		@Override
		public void close();
	}

	/** JSON value passed as a statement parameter. */
	public interface Json {
		public String getJsonAsString() throws RdbcException;
	}

	/**
	 * Options: 1 returns the auto-increment value, 2 asks for a scrollable result set.
	 */
	public SqlStatement prepareStatement(String sql, int options) throws RdbcException;

	public SqlResultSet executeQuery(String sql, Object... parameters) throws RdbcException;

	public int executeUpdate(String sql, Object... parameters) throws RdbcException;

	public Json createJson(JsonFactory factory, Object json) throws RdbcException;

	public Json createJsonFromString(String jsonAsString) throws RdbcException;

	public Blob createBlob(InputStream is, long length) throws RdbcException;

	public void startTransaction() throws RdbcException;

	public void commitTransaction() throws RdbcException;

	public void commitIntermediate() throws RdbcException;

	public void abortTransaction() throws RdbcException;

	public void endTransaction() throws RdbcException;

	public void close();
}
