/*
 * Manages per-document locks kept as one row per DOCID in the LCK table, where LCKTS holds the
 * expiry time in milliseconds and LCKUSER the holder. A lock counts only while LCKTS is not
 * earlier than the current time. Expired rows stay in the table: readers ignore them and the next
 * lock request overwrites them. Setting and removing a lock require document locking to be enabled
 * on the database, while reading the holder does not check it.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.rdbc.SqlResultSet;

public class _SqlDocumentLock {
	
	/**
	 * Returns the holder of an unexpired lock, or null when there is no row or it has expired; for
	 * a lock set at 1000 with delay 300 (LCKTS 1300), a call at 1200 returns the user and one at
	 * 1301 returns null.
	 */
	public static String sqlDocumentGetLockUserById(DatabaseImpl database, int docId) throws JsonException {
		long now = System.currentTimeMillis();
		String sql = new StringBuilder("SELECT L.LCKUSER FROM ")
				.append(SqliteUtils.sqlTableName(database,"LCK"))
				.append(" L WHERE L.DOCID=? AND L.LCKTS>=?")
				.toString();
		
		SqlResultSet rs = database.getSession().getConnection().executeQuery(sql, docId, now);
		try {
			if(rs.next()) {
				return rs.getString(1);
			} else {
				return null;
			}
		} finally {
			rs.close();
		}
	}
	
	public static void sqlDocumentUnlockById(DatabaseImpl database, int docId) throws JsonException {
		checkDocumentLock(database);
		String sql = new StringBuilder("DELETE FROM ")
				.append(SqliteUtils.sqlTableName(database,"LCK"))
				.append(" WHERE DOCID=?")
				.toString();
		database.getSession().getConnection().executeUpdate(sql, docId);
	}
	
	/**
	 * Inside one transaction, reads the current row and refuses only if another user holds it
	 * unexpired, then writes a row expiring at now+delay, so the same user simply renews its lock;
	 * endTransaction in finally also runs when the conflict exception skips the commit.
	 */
	public static void sqlDocumentSetLockById(DatabaseImpl database, int docId, String user, long delay) throws JsonException {
		checkDocumentLock(database);

		SessionImpl session = database.getSession();
		session.startTransaction();
		try {
			long now = System.currentTimeMillis();
			String tableName = SqliteUtils.sqlTableName(database,"LCK");
			
			boolean exists = false;
			String lockUser = null;
			long lockTS = 0;
			{
				String sql = new StringBuilder("SELECT L.LCKUSER, L.LCKTS FROM ")
						.append(tableName)
						.append(" L WHERE L.DOCID=?")
						.toString();
				SqlResultSet rs = database.getSession().getConnection().executeQuery(sql, docId);
				try {
					if(rs.next()) {
						exists = true;
						lockUser = rs.getString(1);
						lockTS = rs.getLong(2);
					}
				} finally {
					rs.close();
				}
			}
			if(lockUser!=null && lockTS>=now){
				if(!StringUtil.equals(user,lockUser)) {
					throw new JsonDBException(null, "Document is already locked by user {0} thus cannot be locked by user {1}", lockUser, user);
				}
			}
			
			// The old row, whether expired or held by this user, is deleted before the insert so
			// the document keeps a single lock row.
			if(exists) {
				String sql = new StringBuilder("DELETE FROM ")
						.append(tableName)
						.append(" WHERE DOCID=?")
						.toString();
				session.getConnection().executeUpdate(sql, docId);
			}
			{
				String sql = new StringBuilder("INSERT INTO ")
						.append(tableName)
						.append(" (DOCID,LCKTS,LCKUSER) VALUES(?,?,?)")
						.toString();
				session.getConnection().executeUpdate(sql, docId, (now+delay), user);
			}
			session.commitTransaction();
		} finally {
			session.endTransaction();
		}
	}
	
	private static void checkDocumentLock(Database db) throws JsonException {
		if(!db.isDocumentLockEnabled()) {
			throw new JsonDBException(null, "Database {0} is not enabled for document locking", db);
		}
	}
}
