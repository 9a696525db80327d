// Stand-in for the maker's library, written from its callers.
package com.pelmerio.rdbc.impl;

import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;

/**
 * Base statement: the varargs calls hand the parameters on as one object.
 */
public abstract class SqlStatementImpl implements SqlStatement {

	private final SqlConnectionImpl connection;

	protected SqlStatementImpl(SqlConnectionImpl connection) {
		this.connection = connection;
	}

	@Override
	public SqlConnectionImpl getConnection() throws RdbcException {
		return connection;
	}

	@Override
	public SqlResultSet executeQuery(Object... parameters) throws RdbcException {
		return executeQuery((Object)parameters, false);
	}

	public abstract SqlResultSet executeQuery(Object parameters, boolean closeStatement) throws RdbcException;

	@Override
	public int executeUpdate(Object... parameters) throws RdbcException {
		return executeUpdate((Object)parameters, false);
	}

	protected abstract int executeUpdate(Object parameters, boolean closeStatement) throws RdbcException;

	@Override
	public void executeBatchUpdate() throws RdbcException {
		executeBatchUpdate(false);
	}

	public abstract void executeBatchUpdate(boolean closeStatement) throws RdbcException;
}
