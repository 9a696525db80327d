// Stand-in for the maker's library, written from its callers.
package com.pelmerio.rdbc.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonGenerator;
import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base connection: turns ':name' parameters into '?' markers, keeps one cached statement per SQL
 * text and options, and counts nested transactions (the outermost one commits or rolls back).
 */
public abstract class SqlConnectionImpl implements SqlConnection {

	/**
	 * A parsed statement, shared by every execution of the same SQL text and options.
	 */
	public static abstract class CachedStatement {
		private final String sql;
		private final String jdbcSql;
		private final int options;
		private final List<String> namedParameters;

		protected CachedStatement(String sql, String jdbcSql, int options, List<String> namedParameters) {
			this.sql = sql;
			this.jdbcSql = jdbcSql;
			this.options = options;
			this.namedParameters = namedParameters;
		}
		public String getSql() {
			return sql;
		}
		public String getJdbcSql() {
			return jdbcSql;
		}
		public int getOptions() {
			return options;
		}
		/** Parameter names in marker order, or null when the SQL has no ':name' parameter. */
		public List<String> getNamedParameters() {
			return namedParameters;
		}
		public abstract SqlStatementImpl createSqlStatement() throws RdbcException;
		public abstract void close();
	}

	private final Map<String,CachedStatement> statements = new HashMap<String,CachedStatement>();
	private int txLevel;
	private boolean txAborted;
	private final ArrayList<Boolean> txCommitted = new ArrayList<Boolean>();

	protected abstract CachedStatement createCachedStatement(String sql, String jdbcSql, int options, List<String> namedParameters);

	protected abstract void initTransaction() throws RdbcException;

	protected abstract void termTransaction(boolean aborted) throws RdbcException;

	@Override
	public SqlStatement prepareStatement(String sql, int options) throws RdbcException {
		String key = options+":"+sql;
		CachedStatement cs;
		synchronized(statements) {
			cs = statements.get(key);
			if(cs==null) {
				List<String> names = new ArrayList<String>();
				String jdbcSql = parseNamedParameters(sql, names);
				cs = createCachedStatement(sql, jdbcSql, options, names.isEmpty() ? null : names);
				statements.put(key, cs);
			}
		}
		return cs.createSqlStatement();
	}

	/**
	 * Replaces each ':name' outside quotes by '?', collecting the names in order.
	 */
	public static String parseNamedParameters(String sql, List<String> names) {
		StringBuilder b = new StringBuilder(sql.length());
		int len = sql.length();
		for(int i=0; i<len; i++) {
			char c = sql.charAt(i);
			if(c=='\'' || c=='"') {
				int end = sql.indexOf(c, i+1);
				end = end<0 ? len-1 : end;
				b.append(sql, i, end+1);
				i = end;
			} else if(c==':' && i+1<len && (Character.isLetter(sql.charAt(i+1)) || sql.charAt(i+1)=='_')
					&& (i==0 || sql.charAt(i-1)!=':')) {
				int end = i+1;
				while(end<len && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end)=='_')) {
					end++;
				}
				names.add(sql.substring(i+1, end));
				b.append('?');
				i = end-1;
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	@Override
	public SqlResultSet executeQuery(String sql, Object... parameters) throws RdbcException {
		SqlStatementImpl st = (SqlStatementImpl)prepareStatement(sql, 0);
		return st.executeQuery((Object)parameters, true);
	}

	@Override
	public int executeUpdate(String sql, Object... parameters) throws RdbcException {
		SqlStatementImpl st = (SqlStatementImpl)prepareStatement(sql, 0);
		return st.executeUpdate((Object)parameters, true);
	}

	@Override
	public void close() {
		synchronized(statements) {
			for(CachedStatement cs: statements.values()) {
				cs.close();
			}
			statements.clear();
		}
	}


	// Values

	@Override
	public Json createJson(final JsonFactory factory, final Object json) throws RdbcException {
		return new Json() {
			@Override
			public String getJsonAsString() throws RdbcException {
				if(json==null) {
					return null;
				}
				try {
					return JsonGenerator.toJson(factory, json, true);
				} catch(JsonException ex) {
					throw new RdbcException(ex);
				}
			}
		};
	}

	@Override
	public Json createJsonFromString(final String jsonAsString) throws RdbcException {
		return new Json() {
			@Override
			public String getJsonAsString() {
				return jsonAsString;
			}
		};
	}

	@Override
	public Blob createBlob(final InputStream is, final long length) throws RdbcException {
		return new Blob() {
			@Override
			public InputStream getInputStream() {
				return is;
			}
			@Override
			public long getLength() {
				return length;
			}
			@Override
			public void close() {
				try {
					is.close();
				} catch(IOException ex) {
					// Nothing more to release
				}
			}
		};
	}


	// Transactions

	@Override
	public void startTransaction() throws RdbcException {
		if(txLevel==0) {
			initTransaction();
			txAborted = false;
		}
		txLevel++;
		txCommitted.add(Boolean.FALSE);
	}

	@Override
	public void commitTransaction() throws RdbcException {
		if(txLevel>0) {
			txCommitted.set(txLevel-1, Boolean.TRUE);
		}
	}

	/**
	 * Commits the work done so far and goes on in a new transaction.
	 */
	@Override
	public void commitIntermediate() throws RdbcException {
		if(txLevel>0 && !txAborted) {
			termTransaction(false);
			initTransaction();
		}
	}

	@Override
	public void abortTransaction() throws RdbcException {
		if(txLevel>0) {
			txAborted = true;
		}
	}

	/**
	 * Ends a transaction level; one that was not committed aborts the whole transaction.
	 */
	@Override
	public void endTransaction() throws RdbcException {
		if(txLevel>0) {
			txLevel--;
			if(!txCommitted.remove(txLevel)) {
				txAborted = true;
			}
			if(txLevel==0) {
				termTransaction(txAborted);
			}
		}
	}
}
