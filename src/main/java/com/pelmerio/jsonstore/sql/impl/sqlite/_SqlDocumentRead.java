/*
 * Runs read-side queries over the DOC table of documents and the STU table of deletion stubs,
 * mostly scoped to the session's instance and a store. When the database has document reader
 * security, each query gets an access condition from _SqlSecurity, so documents the current user
 * cannot read are not counted, listed or found. Lookups return 0, null or false on a miss, and the
 * Ex variants throw instead. Iterator methods build their SELECT through composeSelectRead from a
 * COND_ bit mask; the parameter array must follow the enabled bits in the order instance, store,
 * unid, docid.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.IdList;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.impl.IdListImpl;
import com.pelmerio.jsonstore.meta._Store;
import com.pelmerio.rdbc.SqlResultSet;

public class _SqlDocumentRead {
	/**
	 * Bit flags OR'ed together to choose the WHERE terms in composeSelectRead; each set bit adds
	 * one placeholder, so COND_INSTANCE|COND_STORE|COND_UNID (7) needs three parameters.
	 */
	public static final int COND_ALL = 0x0;		// Select every instance and stores
	public static final int COND_INSTANCE = 0x1;
	public static final int COND_STORE = 0x2;
	public static final int COND_UNID = 0x4;
	public static final int COND_DOCID = 0x8;

	// This is to handle the existence on an id on the server
	public static boolean sqlDocumentExistsId(DatabaseImpl database, int id) throws JsonException {
		// Not scoped to a store: the access condition is built with a null store id.
		String sql = new StringBuilder("SELECT 1 FROM ")
				.append(SqliteUtils.sqlTableName(database, "DOC"))
				.append(" D WHERE INSTID=? AND DOCID=?")
				.toString();
		if(database.hasDocumentReaderSecurity()) {
			sql = _SqlSecurity.sqlAppendAccessCondition(sql,database, null,"D"); 
		}
		SqlResultSet rs = database.getSession().getConnection().executeQuery(sql, database.getInstanceId(), id);
		try {
			if(rs.next()) {
				return true;
			} else {
				return false;
			}
		} finally {
			rs.close();
		}
	}
	
	/**
	 * Same test as sqlDocumentExistsId but keyed by unid within this store; reader security
	 * applies whenever the database enables it.
	 */
	public static boolean sqlDocumentExistsUnid(StoreImpl store, String unid) throws JsonException {
		String sql = new StringBuilder("SELECT 1 FROM ")
				.append(SqliteUtils.sqlTableName(store.getDatabase(), "DOC"))
				.append(" D WHERE INSTID=? AND STOREID=? AND UNID=?")
				.toString();
		if(store.getDatabase().hasDocumentReaderSecurity()) {
			sql = _SqlSecurity.sqlAppendAccessCondition(sql,store.getDatabase(), store.getId(),"D"); 
		}
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getInstanceId(), store.getId(), unid);
		try {
			if(rs.next()) {
				return true;
			} else {
				return false;
			}
		} finally {
			rs.close();
		}
	}
	
	public static int sqlDeleteStubUnid(StoreImpl store, String unid) throws JsonException {
		String tableName = SqliteUtils.sqlTableName(store.getDatabase(), "STU");
		String sql = new StringBuilder("DELETE FROM ")
				.append(tableName)
				.append(" WHERE INSTID=? AND STOREID=? AND UNID=?")
				.toString();
		// Returns the number of stub rows removed, 0 when no stub matched.
		int updated = store.getSession().getConnection().executeUpdate(sql, store.getInstanceId(), store._store.getId(), unid);
		return updated;
	}
	
	public static int sqlDocumentIDEx(StoreImpl store, String unid, boolean readers) throws JsonException {
		int docId = sqlDocumentID(store, unid, readers);
		// 0 is the miss value of sqlDocumentID, turned into an exception here.
		if(docId==0) {
			throw new JsonDBException(null,"Document with unid {0} does not exist, store: {1}",unid,store);
		}
		return docId;
	}
	
	static int sqlDocumentID(StoreImpl store, String unid, boolean readers) throws JsonException {
		String sql = new StringBuilder("SELECT DOCID FROM ")
				.append(SqliteUtils.sqlTableName(store.getDatabase(), "DOC"))
				.append(" D WHERE INSTID=? AND STOREID=? AND UNID=?")
				.toString();
		// Reader security applies only when the caller passes readers as true; with false,
		// documents the user cannot read are still found.
		if(readers && store.getDatabase().hasDocumentReaderSecurity()) {
			sql = _SqlSecurity.sqlAppendAccessCondition(sql,store.getDatabase(), store.getId(),"D");
		}
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getDatabase().getInstanceId(), store.getId(), unid);
		try {
			if(rs.next()) {
				return rs.getInt(1);
			} else {
				// 0 signals both a missing document and, when readers is set, an unreadable one.
				return 0;
			}
		} finally {
			rs.close();
		}
	}
	
	// Checks whether the current user can write the document
	public static boolean sqlDocumentWritable(DatabaseImpl database, int docId) throws JsonException {
		String sql = new StringBuilder("SELECT 1 FROM ")
				.append(SqliteUtils.sqlTableName(database, "DOC"))
				.append(" D WHERE D.DOCID=?")
				.toString();
		// Unlike the read checks, this uses the access condition built with the flag true and does
		// not filter on instance or store; if that condition is empty, every existing DOCID counts
		// as writable.
		String cond = _SqlSecurity.sqlAccessCondition(database, null,"D",true);
		if(StringUtil.isNotEmpty(cond)) {
			sql = new StringBuilder(sql)
					.append(" AND ")
					.append(cond)
					.toString(); 
		}
		SqlResultSet rs = database.getSession().getConnection().executeQuery(sql, docId);
		try {
			if(rs.next()) {
				return true;
			} else {
				return false;
			}
		} finally {
			rs.close();
		}
	}
	
	// This is used to convert an id to an unid on the server
	public static String sqlDocumentUNIDEx(StoreImpl store, int id, boolean readers) throws JsonException {
		String unid = sqlDocumentUNID(store, id, readers);
		// An empty unid counts as not found, just as null does.
		if(StringUtil.isEmpty(unid)) {
			throw new JsonDBException(null,"Document with id {0} does not exist, store: {1}",id,store);
		}
		return unid;
	}
	
	public static String sqlDocumentUNID(StoreImpl store, int id, boolean readers) throws JsonException {
		String sql = new StringBuilder("SELECT UNID FROM ")
				.append(SqliteUtils.sqlTableName(store.getDatabase(), "DOC"))
				.append(" D WHERE INSTID=? AND STOREID=? AND DOCID=?")
				.toString();
		if(readers && store.getDatabase().hasDocumentReaderSecurity()) {
			sql = _SqlSecurity.sqlAppendAccessCondition(sql,store.getDatabase(), store.getId(), "D");
		}
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getDatabase().getInstanceId(), store.getId(), id);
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
	
	public static boolean sqlDocumentDeletedUnid(StoreImpl store, String unid) throws JsonException {
		// True only when a stub exists and no live DOC row shares its instance, store and unid, so
		// a document recreated after deletion no longer counts as deleted; no reader security is
		// applied.
		String sql = new StringBuilder("SELECT 1 FROM ")
				.append(SqliteUtils.sqlTableName(store.getDatabase(), "STU"))
				.append(" S WHERE INSTID=? AND STOREID=? AND UNID=?")
				.append(" AND NOT (EXISTS(SELECT * FROM ")
				.append(SqliteUtils.sqlTableName(store.getDatabase(), "DOC"))
				.append(" M")
				.append(" WHERE (S.INSTID=M.INSTID) AND (S.STOREID=M.STOREID) AND (S.UNID=M.UNID)))")
				.toString();
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getInstanceId(), store.getId(), unid);
		try {
			if(rs.next()) {
				return true;
			}
			return false;
		} finally {
			rs.close();
		}
	}

	/**
	 * Collects the DOCIDs of the store's readable documents into an IdList, which is empty when
	 * none match.
	 */
	public static IdList sqlDocuments(StoreImpl store) throws JsonException {
		String sql = new StringBuilder("SELECT DOCID FROM ")
				.append(SqliteUtils.sqlTableName(store.database,"DOC"))
				.append(" D WHERE INSTID=? AND STOREID=?")
				.toString();
		if(store.getDatabase().hasDocumentReaderSecurity()) {
			sql = _SqlSecurity.sqlAppendAccessCondition(sql,store.database, store.getId(), "D");
		}
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getInstanceId(), store.getId());
		try {
			IdListImpl list = new IdListImpl();
			while(rs.next()) {
				list.add(rs.getInt(1));
			}
			return list;
		} finally {
			rs.close();
		}
	}
	
	public static int sqlChildrenDocumentCount(StoreImpl store, String unid) throws JsonException {
		// Children are rows whose parent lives in this store, matching how sqlCreateDocument fills
		// PARENT and PSTOREID; count(*) yields one row, so the final return 0 only covers an empty
		// result.
		String sql = new StringBuilder("SELECT count(*) FROM ")
				.append(SqliteUtils.sqlTableName(store.database,"DOC"))
				.append(" D WHERE INSTID=? AND PSTOREID=? AND PARENT=?")
				.toString();
		if(store.getDatabase().hasDocumentReaderSecurity()) {
			sql = _SqlSecurity.sqlAppendAccessCondition(sql,store.database, store.getId(), "D");
		}
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getInstanceId(), store.getId(), unid);
		try {
			if(rs.next()) {
				return rs.getInt(1);
			}
		} finally {
			rs.close();
		}
		return 0;
	}
	
	public static IdList sqlChildrenDocuments(StoreImpl store, String unid) throws JsonException {
		String sql = new StringBuilder("SELECT DOCID FROM ")
				.append(SqliteUtils.sqlTableName(store.database,"DOC"))
				.append(" D WHERE INSTID=? AND PSTOREID=? AND PARENT=?")
				.toString();
		if(store.getDatabase().hasDocumentReaderSecurity()) {
			sql = _SqlSecurity.sqlAppendAccessCondition(sql,store.database, store.getId(), "D");
		}
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getInstanceId(), store.getId(), unid);
		try {
			IdListImpl list = new IdListImpl();
			while(rs.next()) {
				list.add(rs.getInt(1));
			}
			return list;
		} finally {
			rs.close();
		}
	}
	
	/**
	 * Rows created without a sync master point to themselves, so the master's own row also matches
	 * when it is in this store.
	 */
	public static IdList sqlSyncSlaveDocuments(StoreImpl store, String unid) throws JsonException {
		String sql = new StringBuilder("SELECT DOCID FROM ")
				.append(SqliteUtils.sqlTableName(store.database,"DOC"))
				.append(" D WHERE INSTID=? AND SMSTOREID=? AND SMUNID=?")
				.toString();
		if(store.getDatabase().hasDocumentReaderSecurity()) {
			sql = _SqlSecurity.sqlAppendAccessCondition(sql,store.database, store.getId(), "D");
		}
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getInstanceId(), store.getId(), unid);
		try {
			IdListImpl list = new IdListImpl();
			while(rs.next()) {
				list.add(rs.getInt(1));
			}
			return list;
		} finally {
			rs.close();
		}
	}
	
	/**
	 * Counts readable documents of the current instance across all its stores.
	 */
	public static int sqlDatabaseDocumentCount(DatabaseImpl database) throws JsonException {
		String sql = new StringBuilder("SELECT count(*) FROM ")
				.append(SqliteUtils.sqlTableName(database,"DOC"))
				.append(" D WHERE INSTID=?")
				.toString();
		if(database.hasDocumentReaderSecurity()) {
			sql = _SqlSecurity.sqlAppendAccessCondition(sql,database, null, "D");
		}
		SqlResultSet rs = database.getSession().getConnection().executeQuery(sql, database.getInstanceId());
		try {
			if(rs.next()) {
				return rs.getInt(1);
			}
		} finally {
			rs.close();
		}
		return 0;
	}
	
	/**
	 * Same count narrowed to this store.
	 */
	public static int sqlStoreDocumentCount(StoreImpl store) throws JsonException {
		String sql = new StringBuilder("SELECT count(*) FROM ")
				.append(SqliteUtils.sqlTableName(store.getDatabase(),"DOC"))
				.append(" D WHERE INSTID=? AND STOREID=?")
				.toString();
		if(store.getDatabase().hasDocumentReaderSecurity()) {
			sql = _SqlSecurity.sqlAppendAccessCondition(sql,store.getDatabase(), store.getId(), "D");
		}
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getInstanceId(), store.getId());
		try {
			if(rs.next()) {
				return rs.getInt(1);
			}
		} finally {
			rs.close();
		}
		return 0;
	}
	
/////////
	
	public static _DocumentIterator sqlIterateDocuments(StoreImpl store, int docId, int options) throws JsonException {
		// Selects by DOCID only, with no instance or store term, so the store contributes just its
		// database.
		return sqlIterateDocuments(store.getDatabase(), COND_DOCID, new Object[]{docId}, options);
	}
	
	static _DocumentIterator sqlIterateDocuments(StoreImpl store, String unid, int options) throws JsonException {
		// Parameters follow the bit order: instance, store, unid.
		return sqlIterateDocuments(store.getDatabase(), COND_INSTANCE | COND_STORE | COND_UNID, new Object[]{store.getInstanceId(), store.getId(),unid}, options);
	}
	
	public static _DocumentIterator sqlIterateDocuments(DatabaseImpl database, _Store _store, String unid) throws JsonException {
		// Takes store metadata rather than a StoreImpl, with options fixed at 0.
		return sqlIterateDocuments(database, COND_INSTANCE | COND_STORE | COND_UNID, new Object[]{database.getInstanceId(), _store.getId(),unid}, 0x00);
	}
	
	public static _DocumentIterator sqlIterateDocuments(StoreImpl store, int options) throws JsonException {
		return sqlIterateDocuments(store.getDatabase(), COND_INSTANCE | COND_STORE, new Object[]{store.getInstanceId(), store._store.getId()}, options);
	}
	

	public static int sqlCountAllDatabaseDocuments(DatabaseImpl database) throws JsonException {
		// WHERE 1=1 applies no filter, so documents of every instance are counted, limited only by
		// reader security.
		String sql = new StringBuilder("SELECT count(*) FROM ")
				.append(SqliteUtils.sqlTableName(database,"DOC"))
				.append(" D WHERE 1=1")
				.toString();
		if(database.hasDocumentReaderSecurity()) {
			sql = _SqlSecurity.sqlAppendAccessCondition(sql,database, null, "D");
		}
		SqlResultSet rs = database.getSession().getConnection().executeQuery(sql);
		try {
			if(rs.next()) {
				return rs.getInt(1);
			}
		} finally {
			rs.close();
		}
		return 0;
	}

	public static _DocumentIterator sqlIterateAllDatabaseDocuments(DatabaseImpl database) throws JsonException {
		// COND_ALL with null parameters selects every row of every instance, subject only to
		// reader security.
		return sqlIterateDocuments(database, COND_ALL, null, 0x00);
	}
	
/////////

	public static _DocumentIterator sqlIterateDocuments(DatabaseImpl database, int docId, int options) throws JsonException {
		return sqlIterateDocuments(database, _SqlDocumentRead.COND_DOCID, new Object[]{docId}, options);
	}
	
	public static _DocumentIterator sqlIterateDocuments(DatabaseImpl database, int cond, Object[] params, int options) throws JsonException {
		String sql = composeSelectRead(database, cond);
		// The result set is not closed here; it stays open and passes to the returned iterator.
		SqlResultSet rs = database.getSession().getConnection().executeQuery(sql, params);
		return new _DocumentIterator(database,rs, options);
	}

	public static String composeSelectReadId(DatabaseImpl database) throws JsonException {
		return composeSelectRead(database, COND_DOCID);
	}
	
	/**
	 * Builds the shared SELECT: a fixed column list, then one placeholder term per set bit in a
	 * fixed order, then the reader access condition, with WHERE written only when at least one
	 * term exists; for COND_DOCID (8) without security it ends in WHERE D.DOCID=?.
	 */
	static String composeSelectRead(DatabaseImpl database, int cond) throws JsonException {
		boolean handleSecurity = database.hasDocumentReaderSecurity();
		
		StringBuilder sql = new StringBuilder(256);
		sql.append("SELECT D.STOREID,D.INSTID,D.DOCID,D.UNID,D.REPID,D.SEQID,D.UPDID,D.CDATE,D.CUSER,D.MDATE,D.MUSER,D.UDATE,D.JSON,D.CHANGES");
		sql.append(" FROM ");
		sql.append(SqliteUtils.sqlTableName(database,"DOC"));
		sql.append(" D");
		StringBuilder where = null;
		// COND_ALL (0) adds no terms.
		if(cond>COND_ALL) {
			if((cond&COND_INSTANCE)!=0) {
				where = SqliteUtils.addCondition(where," D.INSTID=?");
			}
			if((cond&COND_STORE)!=0) {
				where = SqliteUtils.addCondition(where," D.STOREID=?");
			}
			if((cond&COND_UNID)!=0) {
				where = SqliteUtils.addCondition(where," D.UNID=?");
			}
			if((cond&COND_DOCID)!=0) {
				where = SqliteUtils.addCondition(where," D.DOCID=?");
			}
		}
		
		// Here the access condition comes from sqlAccessCondition and is merged into the same
		// where builder instead of being appended to a finished statement.
		if(handleSecurity) {
			String sc = _SqlSecurity.sqlAccessCondition(database, null, "D");
			if(StringUtil.isNotEmpty(sc)) {
				where = SqliteUtils.addCondition(where, sc);
			}
		}
		
		if(where!=null && where.length()>0) {
			sql.append(" WHERE");
			sql.append(where.toString());
		}
		
		String s = sql.toString();
		return s;
	}
}
