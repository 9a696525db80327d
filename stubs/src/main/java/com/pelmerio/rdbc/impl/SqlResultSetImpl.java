// Stand-in for the maker's library, written from its callers.
package com.pelmerio.rdbc.impl;

import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlResultSet;

/**
 * Base result set; it can own its statement and close it with itself.
 */
public abstract class SqlResultSetImpl implements SqlResultSet {

	private final SqlStatementImpl statement;
	private boolean closeStatement;

	protected SqlResultSetImpl(SqlStatementImpl statement) {
		this.statement = statement;
	}

	@Override
	public SqlStatementImpl getStatement() {
		return statement;
	}

	@Override
	public void setCloseStatement(boolean closeStatement) {
		this.closeStatement = closeStatement;
	}

	@Override
	public boolean next() throws RdbcException {
		return _next();
	}

	@Override
	public boolean skip(int count) throws RdbcException {
		return _skip(count);
	}

	protected abstract boolean _next() throws RdbcException;

	protected abstract boolean _skip(int delta) throws RdbcException;

	@Override
	public void close() {
		if(closeStatement) {
			closeStatement = false;
			statement.close();
		}
	}
}
