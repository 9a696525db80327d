/*
 * Stores document locks as rows in a lock table, one per DOCID, holding the lock owner LCKUSER and
 * the expiry time LCKTS in milliseconds. Each public method gets its SQL from a compose helper,
 * which builds the statement once and caches its text in the database under a fixed key for later
 * calls. Setting and clearing a lock first require locking to be enabled on the database; reading
 * a lock does not check this. Setting runs in one session transaction: read the current row,
 * refuse if another user holds an unexpired lock, delete the old row, then insert the new one.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.sql.sqlbuilder.QBCond;
import com.pelmerio.sql.sqlbuilder.QBTable;
import com.pelmerio.sql.sqlbuilder.SQLDelete;
import com.pelmerio.sql.sqlbuilder.SQLInsert;
import com.pelmerio.sql.sqlbuilder.SQLSelect;

public class _SqlDocumentLock {

	// Lock read
	public static String sqlDocumentGetLockUserById(DatabaseImpl database,int docId) throws JsonException {
		long now = System.currentTimeMillis();
		String sql = composeGetLockUserById(database);
		SqlResultSet rs = database.getSession().getConnection().executeQuery(sql,docId,now);
		try {
			if(!rs.next()) {
				return null;
			}
			return rs.getString(1);
		} finally {
			rs.close();
		}
	}
	/**
	 * The two placeholders are bound in condition order, DOCID then LCKTS, which is why the caller
	 * passes docId before now.
	 */
	private static String composeGetLockUserById(DatabaseImpl database) throws JsonException {
		SessionImpl session = database.getSession();
		String sql = database.getStatement("doc-selectLockUserId");
		if(sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable lockTable = select.addTable(SqlUtils.getLockTableName(database),"L");
			select.addField("LCKUSER");
			select.addCond(new QBCond.Eq( lockTable.getField("DOCID"), '?' ));
			select.addCond(new QBCond.Ge( lockTable.getField("LCKTS"), '?' ));
			sql = _SqlUtils.generateSelect(session.getSqlContext(), select);
			database.putStatement("doc-selectLockUserId", sql);
		}
		return sql;
	}

	// Unlock
	public static void sqlDocumentUnlockById(DatabaseImpl database,int docId) throws JsonException {
		checkDocumentLock(database);
		SessionImpl session = database.getSession();
		String delSql = composeDeleteLockById(database);
		session.getConnection().executeUpdate(delSql, docId);
	}


	// Lock
	public static void sqlDocumentSetLockById(DatabaseImpl database,int docId, String user, long delay) throws JsonException {
		checkDocumentLock(database);
		SessionImpl session = database.getSession();
		// endTransaction runs in finally, so a thrown lock conflict or SQL failure ends the
		// transaction without reaching commitTransaction.
		session.startTransaction();
		try {
			long now = System.currentTimeMillis();
			boolean exists = false;
			String lockUser = null;
			long lockTS = 0;
			// Read the current user if it exists
			String sql = composeReadLockById(database);
			SqlResultSet rs = database.getSession().getConnection().executeQuery(sql,docId);
			try {
				if(rs.next()) {
					exists = true;
					lockUser = rs.getString(1);
					lockTS = rs.getLong(2);
				}
			} finally {
				rs.close();
			}
			// Check if the lock is valid
			if(lockUser!=null && lockTS>=now && !StringUtil.equals(user, lockUser)) {
				throw new JsonDBException(null,"Document is already locked by user {0} thus cannot be locked by user {1}",lockUser,user);
			}
			
			// Any existing row, including an expired one or the caller's own, is deleted before
			// the insert, so this path leaves a single row per document.
			if (exists) {
				String delSql = composeDeleteLockById(database);
				session.getConnection().executeUpdate(delSql, docId);
			}

			String insSql = composeInsertLockById(database);
			// Arguments follow the insert's column order DOCID, LCKTS, LCKUSER; LCKTS holds the
			// expiry, not the time the lock was taken.
			session.getConnection().executeUpdate(insSql, docId,now+delay,user);
			
			// And commit
			session.commitTransaction();
		} finally {
			session.endTransaction();
		}
	}

	/**
	 * Unlike the read used by sqlDocumentGetLockUserById, this query has no time condition, so
	 * expired rows are returned too and the caller compares LCKTS itself.
	 */
	private static String composeReadLockById(DatabaseImpl database) throws JsonException {
		SessionImpl session = database.getSession();
		String sql = database.getStatement("doc-readLockById");
		if(sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable lockTable = select.addTable(SqlUtils.getLockTableName(database));
			select.addField("LCKUSER");
			select.addField("LCKTS");
			select.addCond(new QBCond.Eq( lockTable.getField("DOCID"), '?' ));
			sql = _SqlUtils.generateSelect(session.getSqlContext(), select);
			database.putStatement("doc-readLockById", sql);
		}
		return sql;
	}
	private static String composeDeleteLockById(DatabaseImpl database) throws JsonException {
		SessionImpl session = database.getSession();
		String sql = database.getStatement("doc-deleteLockById");
		if(sql==null) {
			SQLDelete delete = new SQLDelete(SqlUtils.getLockTableName(database));
			delete.addCond(new QBCond.Eq(delete.getTable().getField("DOCID"),'?'));
			sql = _SqlUtils.generateDelete(session.getSqlContext(), delete);
			database.putStatement("doc-deleteLockById", sql);
		}		
		return sql;
	}
	private static String composeInsertLockById(DatabaseImpl database) throws JsonException {
		SessionImpl session = database.getSession();
		String sql = database.getStatement("doc-insertLockById");
		if(sql==null) {
			SQLInsert insert = new SQLInsert(SqlUtils.getLockTableName(database),true);
			insert.addColumn("DOCID");
			insert.addColumn("LCKTS");
			insert.addColumn("LCKUSER");
			sql = _SqlUtils.generateInsert(session.getSqlContext(), insert);
			database.putStatement("doc-insertLockById", sql);
		}		
		return sql;
	}


	// Check that the database is enabled for locking
	private static void checkDocumentLock(Database db) throws JsonException {
		if(!db.isDocumentLockEnabled()) {
			throw new JsonDBException(null,"Database {0} is not enabled for document locking",db);
		}
	}
	
}
