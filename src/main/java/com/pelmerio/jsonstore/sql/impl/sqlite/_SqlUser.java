/*
 * Stores per-user social data for documents in the USR table, one row per document and user name:
 * shared, read and rating flags with their timestamps. Most public operations come as a UNID form
 * that resolves the document id and delegates to an int form. Reads use readRecord for one user's
 * column, or readRecordAgg for an aggregate over all of a document's user rows. The setters write
 * through update, which resolves the user and checks permission, then updates the row or inserts
 * it. When the store keeps a social index, the share, rate and mark-read setters then refresh the
 * document's indexes. updateUserChangeEntry writes all three flags from a change entry, without
 * that permission check.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.DatabaseACL;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;

/**
 * User-specific features for JSON documents.
 *
 */
public class _SqlUser {
	// Shared
	
	public static boolean sqlIsShared(StoreImpl store, String unid, String userName) throws JsonException {
		// Each UNID overload resolves the internal document id first and delegates to the int
		// overload of the same name.
		int docId = _SqlDocumentRead.sqlDocumentIDEx(store,unid,true);
		return sqlIsShared(store,docId,userName);
	}
	public static boolean sqlIsShared(StoreImpl store, int docId, String userName) throws JsonException {
		// A missing row or a NULL flag counts as not shared; any non-zero number means shared.
		Object value = readRecord(store,docId,"SHAREF",userName);
		if(value instanceof Number) {
			return ((Number)value).intValue()!=0;
		}
		return false;
	}
	
	
	public static int sqlGetShareCount(StoreImpl store, String unid) throws JsonException {
		int docId = _SqlDocumentRead.sqlDocumentIDEx(store,unid,true);
		return sqlGetShareCount(store,docId);
	}
	public static int sqlGetShareCount(StoreImpl store, int docId) throws JsonException {
		// COUNT over the column skips NULLs, so users whose share flag was cleared to NULL are not
		// counted.
		Object value = readRecordAgg(store,docId,"COUNT(SHAREF)");
		if(value instanceof Number) {
			return ((Number)value).intValue();
		}
		return 0;
	}
	
	public static boolean sqlShare(StoreImpl store, String unid, boolean _share, String userName) throws JsonException {
		int docId = _SqlDocumentRead.sqlDocumentIDEx(store,unid,true);
		return sqlShare(store, docId, _share, userName);
	}
	public static boolean sqlShare(StoreImpl store, int docId, boolean _share, String userName) throws JsonException {
		// Unsharing writes SQL NULL rather than 0, which keeps such rows out of COUNT(SHAREF).
		Object share = _share ? 1 : SqlStatement.NullParameter.NULL_INT;
		if(update(store,docId,"SHARETS","SHAREF",share,userName,false)) {
			
			// Update the social table if needed
			if(store._store.isSocialIndex()) {
				// Re-reads the document just changed and refreshes its social indexes so they
				// reflect the new flag.
				DocumentImpl doc = _SqlDocumentRead.sqlIterateDocuments(store, docId, 1).readOne();
				doc.updateSocialIndexes();
			}

			return true;
		}
		return false;
	}
	
	// Rating
	
	public static int sqlGetRate(StoreImpl store, String unid, String userName) throws JsonException {
		int docId = _SqlDocumentRead.sqlDocumentIDEx(store,unid,true);
		return sqlGetRate(store, docId, userName);
	}
	public static int sqlGetRate(StoreImpl store, int docId, String userName) throws JsonException {
		Object value = readRecord(store,docId,"RATEF",userName);
		if(value instanceof Number) {
			return ((Number)value).intValue();
		}
		// -32768 is returned when the user has no rating; it is also the one value sqlRate will
		// not store.
		return -32768;
	}
	
	public static double sqlGetRateAvg(StoreImpl store, String unid) throws JsonException {
		int docId = _SqlDocumentRead.sqlDocumentIDEx(store,unid,true);
		return sqlGetRateAvg(store, docId);
	}
	public static double sqlGetRateAvg(StoreImpl store, int docId) throws JsonException {
		// AVG ignores NULL ratings; if no user has rated, it yields NULL and -1.0 is returned.
		Object value = readRecordAgg(store,docId,"AVG(RATEF)");
		if(value instanceof Number) {
			return ((Number)value).doubleValue();
		}
		return -1.0;
	}
	
	public static double sqlGetRateSum(StoreImpl store, String unid) throws JsonException {
		int docId = _SqlDocumentRead.sqlDocumentIDEx(store,unid,true);
		return sqlGetRateSum(store, docId);
	}
	public static double sqlGetRateSum(StoreImpl store, int docId) throws JsonException {
		Object value = readRecordAgg(store,docId,"SUM(RATEF)");
		if(value instanceof Number) {
			return ((Number)value).doubleValue();
		}
		// SUM over only NULL ratings yields NULL, which lands here as 0.
		return 0;
	}
	
	public static boolean sqlRate(StoreImpl store, String unid, int rate, String userName) throws JsonException {
		int docId = _SqlDocumentRead.sqlDocumentIDEx(store,unid,true);
		return sqlRate(store, docId, rate, userName);
	}
	public static boolean sqlRate(StoreImpl store, int docId, int _rate, String userName) throws JsonException {
		// Only -32767..32767 is stored; -32768 or anything outside, e.g. 40000, becomes SQL NULL
		// and clears the rating.
		Object rate = (_rate>=-32768) && (_rate<=32767) && (_rate!=-32768) ? _rate : SqlStatement.NullParameter.NULL_INT;
		if(update(store,docId,"RATETS","RATEF",rate,userName,false)) {
			
			// Update the social table if needed
			if(store._store.isSocialIndex()) {
				DocumentImpl doc = _SqlDocumentRead.sqlIterateDocuments(store, docId, 1).readOne();
				doc.updateSocialIndexes();
			}
			return true;
		}
		return false;
	}
	
	// Read

	public static boolean sqlIsRead(StoreImpl store, String unid, String userName) throws JsonException {
		int docId = _SqlDocumentRead.sqlDocumentIDEx(store,unid,true);
		return sqlIsRead(store, docId, userName);
	}
	public static boolean sqlIsRead(StoreImpl store, int docId, String userName) throws JsonException {
		Object value = readRecord(store,docId,"READF",userName);
		if(value instanceof Number) {
			return ((Number)value).intValue()!=0;
		}
		return false;
	}
	
	public static int sqlGetReadCount(StoreImpl store, String unid) throws JsonException {
		int docId = _SqlDocumentRead.sqlDocumentIDEx(store,unid,true);
		return sqlGetReadCount(store, docId);
	}
	public static int sqlGetReadCount(StoreImpl store, int docId) throws JsonException {
		Object value = readRecordAgg(store,docId,"COUNT(READF)");
		if(value instanceof Number) {
			return ((Number)value).intValue();
		}
		// -1 here means the aggregate did not come back as a number.
		return -1;
	}
	
	public static boolean sqlMarkRead(StoreImpl store, String unid, boolean _read, String userName) throws JsonException {
		int docId = _SqlDocumentRead.sqlDocumentIDEx(store,unid,true);
		// This overload passes newDoc=false, so an existing row is updated before any insert is
		// tried.
		return sqlMarkRead(store, docId, _read, userName, false);
	}
	public static boolean sqlMarkRead(StoreImpl store, int docId, boolean _read, String userName, boolean newDoc) throws JsonException {
		Object read = _read ? (int)1 : SqlStatement.NullParameter.NULL_INT;
		if(update(store,docId,"READTS","READF",read,userName,newDoc)) {
			
			// Update the social table if needed
			if(store._store.isSocialIndex()) {
				DocumentImpl doc = _SqlDocumentRead.sqlIterateDocuments(store, docId, 1).readOne();
				doc.updateSocialIndexes();
			}
			return true;
		}
		return false;
	}
	public static boolean sqlMarkReadWhenDocCreated(StoreImpl store, int docId, boolean newDoc) throws JsonException {
		// Passes a null user name, so getUserName falls back to the session user; the read flag is
		// always set to 1.
		if(update(store,docId,"READTS","READF",1,null,newDoc)) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns the raw column value, or null when the user has no row for the document; the user
	 * name is resolved the same way as in update.
	 */
	private static Object readRecord(StoreImpl store, int docId, String field, String userName) throws JsonException {
		SessionImpl session = store.getSession();
		
		userName = getUserName(store,userName);
		
		String sql = "SELECT "+field+" FROM "+SqliteUtils.sqlTableName(store.getDatabase(), "USR")+" WHERE DOCID=? AND USRNAME=?";
		SqlResultSet rs = session.getConnection().executeQuery(sql, new Object[]{docId,userName});
		try {
			if(!rs.next()) {
				return null;
			}
			return rs.get(1);
		} finally {
			rs.close();
		}
	}
	
	private static Object readRecordAgg(StoreImpl store, int docId, String formula) throws JsonException {
		SessionImpl session = store.getSession();
		
		// Aggregates over every user row of the document; the -1 fallback applies only when no row
		// comes back.
		String sql = "SELECT "+formula+" FROM "+SqliteUtils.sqlTableName(store.getDatabase(), "USR")+" WHERE DOCID=?";
		SqlResultSet rs = session.getConnection().executeQuery(sql, new Object[]{docId});
		try {
			if(rs.next()) {
				return rs.get(1);
			}
			return -1;
		} finally {
			rs.close();
		}
	}
	
	/**
	 * Returns true once a row was updated or inserted. The user name is resolved before the
	 * permission check so checkUpdateUser compares the actual target name.
	 */
	private static boolean update(StoreImpl store, int docId, String fieldTS, String field, Object value, String userName, boolean newDoc) throws JsonException {
		SessionImpl session = store.getSession();
		
		userName = getUserName(store,userName);
		
		// Save the REPID of the current replica
	
		String replicaId = store.getDatabase().getReplicaId();
		
		checkUpdateUser(store,userName);
	
		String tableName = SqliteUtils.sqlTableName(store.getDatabase(), "USR");
		// The same value is used for all timestamps
		long now = System.currentTimeMillis();
		
		// For a new document the UPDATE is skipped and a row is inserted directly. Otherwise
		// UPDATE runs first, and a zero count means no row exists yet, so control falls through to
		// INSERT.
		if(!newDoc) {
			// REPID records the replica making the change; UDATE, MDATE and the field's own
			// timestamp all get the same instant.
			String sql = "UPDATE "+tableName+" SET REPID=?, UDATE=?, MDATE=?, "+fieldTS+"=?, "+field+"=? WHERE DOCID=? AND USRNAME=?";
			int result = session.getConnection().executeUpdate(sql, new Object[]{
					replicaId,
					now,
					now,
					now,
					value,docId,userName});
			if(result>0) {
				return true;
			}
			// If the record doesn't exist, create it
		}
		if(value!=null) {
			// The new row sets only this field and its timestamp among the social columns; the
			// other flag columns are left out of the insert.
			String sql = "INSERT INTO "+tableName+" (DOCID,REPID,USRNAME,UDATE,MDATE,"+fieldTS+","+field+") VALUES(?,?,?,?,?,?,?)";
			int result = session.getConnection().executeUpdate(sql, new Object[]{
					docId,
					replicaId,
					userName,
					now,
					now,
					now,
					value});
			if(result>0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false when the document id resolves to 0; otherwise it writes all three flags and
	 * their timestamps from the entry, updating first and inserting if no row matched.
	 */
	public static boolean updateUserChangeEntry(DatabaseImpl database, DocumentUserChangeEntry entry) throws JsonException {
		SessionImpl session = database.getSession();
		StoreImpl store = database.getStore(entry.storeId);
		
		// Get the document id or return false
		int docId = _SqlDocumentRead.sqlDocumentID(store, entry.unid, true);
		if(docId==0) {
			return false;
		}
		
		// Save the REPID of the current replica
		String replicaId = database.getReplicaId();
		String tableName = SqliteUtils.sqlTableName(store.getDatabase(), "USR");
	
		Object sharedTS = entry.sharedTS;
		// Boolean flags map to 1 or SQL NULL as in the single-field setters, while the rate is
		// written unchanged, without the range mapping sqlRate applies.
		Object shared = entry.shared ? (int)1 : SqlStatement.NullParameter.NULL_INT;
		Object readTS = entry.readTS;
		Object read = entry.read ? (int)1 : SqlStatement.NullParameter.NULL_INT;
		Object rateTS = entry.rateTS;
		Object rate = entry.rate;
		
		// The entry's user name is used as given; neither getUserName nor checkUpdateUser runs on
		// this path.
		String userName = entry.userName;
		
		// The same value is used for all timestamps
		long now = System.currentTimeMillis();
		{
			// Flag timestamps come from the entry, while UDATE and MDATE take the local time.
			String sql = "UPDATE "+tableName+" SET REPID=?, UDATE=?, MDATE=?, SHARETS=?, SHAREF=?, READTS=?, READF=?, RATETS=?, RATEF=? WHERE DOCID=? AND USRNAME=?";
			int result = session.getConnection().executeUpdate(sql, new Object[]{
					replicaId,
					now,
					now,
					sharedTS,
					shared,
					readTS,
					read,
					rateTS,
					rate,
					docId,
					userName});
			if(result>0) {
				return true;
			}
		}
		// If the record doesn't exist, create it
		{
			String sql = "INSERT INTO "+tableName+" (DOCID,REPID,USRNAME,UDATE,MDATE,SHARETS,SHAREF,READTS,READF,RATETS,RATEF) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
			int result = session.getConnection().executeUpdate(sql, new Object[]{
					docId,
					replicaId,
					userName,
					now,
					now,
					sharedTS,
					shared,
					readTS,
					read,
					rateTS,
					rate});
			if(result>0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A non-empty name is returned as is, without checks. Otherwise the session user's DN is used,
	 * and an anonymous user is rejected unless the store allows anonymous social data.
	 */
	private static String getUserName(StoreImpl store, String userName) throws JsonException {
		//
		// This is the user that we want to change
		//
		if(StringUtil.isNotEmpty(userName)) {
			return userName;
		}
		User user = store.getSession().getUser();
		if(!store.getStoreDef().isAnonymousSocial() && user.isAnonymous()) {
			throw new JsonDBException(null,"User is anonymous");
		}
		return user.getDn();
	}
	/**
	 * The rules are tried in the listed order, so an anonymous user is rejected before the
	 * own-data rule is reached. The ACL test uses the database's user context, and a JsonException
	 * is thrown when no rule allows the update.
	 */
	private static void checkUpdateUser(StoreImpl store, String userName) throws JsonException {
		//
		// Check that we are updating the proper user's data:
		// - If the user is anonymous and anonymous social data is not allowed: Disallow
		// - If we update our own data: Allow
		// - If we don't use security: Allow
		// - If we are managing data: Allow
		// - Other: Disallow
		//
		User user = store.getSession().getUser();
		if(!store.getStoreDef().isAnonymousSocial() && user.isAnonymous()) {
			throw new JsonException(null,"User {0} is not able to update the social data on the behalf of {1}",user.getCn(),userName);
		}
		if(StringUtil.equals(userName, user.getDn())) {
			return;
		}
		if(!store.getSession().isSecurityEnabled()) {
			return;
		}
		DatabaseACL acl = store.getDatabase().getACL();
		if(acl.canSocialData(store.getDatabase().getUserContext())) {
			return;
		}
		throw new JsonException(null,"User {0} is not able to update the social data on the behalf of {1}",user.getCn(),userName);
	}
	
}
