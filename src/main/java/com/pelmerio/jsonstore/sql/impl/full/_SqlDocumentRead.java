/*
 * Builds and runs the SQL that reads document rows for a store or a whole database: existence and
 * writability checks, unid/docid lookups, counts, lists of DOCIDs and full-row iterators. Each
 * public sql* method gets its SQL text from a private compose/select helper. That helper first
 * looks the text up by key in the store's or database's statement cache, builds it with SQLSelect
 * or SQLDelete only on a miss, and then saves it with putStatement. The '?' markers are bound by
 * position in the order the conditions were added, so each caller's argument list must follow that
 * order. When the database has document reader security, the helper appends an access condition
 * from _SqlSecurity.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.impl.IdListImpl;
import com.pelmerio.jsonstore.meta._Store;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;
import com.pelmerio.sql.sqlbuilder.QBCond;
import com.pelmerio.sql.sqlbuilder.QBTable;
import com.pelmerio.sql.sqlbuilder.SQLDelete;
import com.pelmerio.sql.sqlbuilder.SQLSelect;

/**
 * Holds only static methods and int constants; every method reaches the database through the
 * session of the StoreImpl or DatabaseImpl it is given.
 */
public class _SqlDocumentRead {
	
	
	// ---------------------------------------------------------------------------------------
	// Read by ids
	// ---------------------------------------------------------------------------------------
	
	
	public static boolean sqlDocumentExistsUnid( StoreImpl store, String unid ) throws JsonException {
		// The select projects only the literal 1, so the first row alone decides the answer and no
		// column is read. Arguments bind as instance id, the _store metadata id, then unid. A row
		// that exists but fails the reader access condition also yields false.
		String sql = composeSelectExistsUnid(store);
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getInstanceId(), store._store.getId(), unid );
		try {
			if(rs.next()) {
				return true;
			}
		} finally {
			rs.close();
		}
		return false;
	}
	/**
	 * The cache key holds no security flag, so the cached text keeps whatever
	 * hasDocumentReaderSecurity returned when the statement was first built for this store.
	 */
	private static String composeSelectExistsUnid( StoreImpl store ) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("doc-selectExistsUnid");
		if (sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable mainTable = select.addTable( SqlUtils.getDocumentTableName(store.getDatabase()), "D" );
			select.addLiteral(1);
			// These three '?' conditions match, in order, the three arguments passed by
			// sqlDocumentExistsUnid; reordering them means reordering those arguments too.
			select.addCond( new QBCond.Eq(mainTable.getField("INSTID"),'?') );
			select.addCond( new QBCond.Eq(mainTable.getField("STOREID"),'?') );
			select.addCond( new QBCond.Eq(mainTable.getField("UNID"),'?') );
			
			// The access condition is given the store id and the D table, and it is ANDed with the
			// key conditions.
			if(store.getDatabase().hasDocumentReaderSecurity()) {
				QBCond secCond = _SqlSecurity.sqlAccessCondition( store.getDatabase(), store.getId(), mainTable );
				select.addCond( secCond );
			}
			
			sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
			store.putStatement("doc-selectExistsUnid", sql);
		}
		return sql;
	}

	
	public static boolean sqlDocumentExistsId( DatabaseImpl database, int docId ) throws JsonException {
		// The only argument is docId; no instance or store condition is added, so the lookup
		// covers the whole document table of the database.
		String sql = composeSelectExistsId(database);
		SqlResultSet rs = database.getSession().getConnection().executeQuery(sql, docId );
		try {
			if(rs.next()) {
				return true;
			}
		} finally {
			rs.close();
		}
		return false;
	}
	private static String composeSelectExistsId( DatabaseImpl database ) throws JsonException {
		SessionImpl session = database.getSession();
		String sql = database.getStatement("doc-selectExistsId");
		if (sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable mainTable = select.addTable( SqlUtils.getDocumentTableName(database), "D" );
			select.addLiteral(1);
			select.addCond( new QBCond.Eq(mainTable.getField("DOCID"),'?') );
			if(database.hasDocumentReaderSecurity()) {
				// The store id is null because this statement is cached per database and is not
				// tied to any one store.
				QBCond secCond = _SqlSecurity.sqlAccessCondition( database, null, mainTable );
				select.addCond( secCond );
			}
			sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
			database.putStatement("doc-selectExistsId", sql);
		}
		return sql;
	}
	public static boolean sqlDocumentWritable( DatabaseImpl database, int docId ) throws JsonException {
		// Returns true when a row with this DOCID passes the write-access condition; if that
		// condition is null, any existing DOCID counts as writable.
		String sql = composeSelectWritableId(database);
		SqlResultSet rs = database.getSession().getConnection().executeQuery(sql, docId );
		try {
			if(rs.next()) {
				return true;
			}
		} finally {
			rs.close();
		}
		return false;
	}
	private static String composeSelectWritableId( DatabaseImpl database ) throws JsonException {
		SessionImpl session = database.getSession();
		String sql = database.getStatement("doc-selectWritableId");
		if (sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable mainTable = select.addTable( SqlUtils.getDocumentTableName(database), "D" );
			select.addLiteral(1);
			select.addCond( new QBCond.Eq(mainTable.getField("DOCID"),'?') );
			
			// Unlike the read checks, this asks for the condition regardless of
			// hasDocumentReaderSecurity, passing true as the extra flag, and relies on a null
			// result to mean no filter is added.
			QBCond secCond = _SqlSecurity.sqlAccessCondition( database, null, mainTable, true );
			if(secCond!=null) {
				select.addCond( secCond );
			}
			sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
			database.putStatement("doc-selectWritableId", sql);
		}
		return sql;
	}

	public static boolean sqlDocumentDeletedUnid( StoreImpl store, String unid ) throws JsonException {
		// Returns true only when a deletion-stub row matches instance, store and unid and no
		// document row with the same three values exists.
		String sql = composeSelectDeletedUnid(store);
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getInstanceId(), store._store.getId(), unid );
		try {
			if(rs.next()) {
				return true;
			}
		} finally {
			rs.close();
		}
		return false;
	}
	private static String composeSelectDeletedUnid( StoreImpl store ) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("doc-selectDeletedUnid");
		if (sql==null) {
			SQLSelect select = new SQLSelect();
			// The outer select reads the deletion-stub table, not the document table, and adds no
			// reader-security condition.
			QBTable mainTable = select.addTable( SqlUtils.getDeletionStubTableName(store.getDatabase()), "D" );
			select.addLiteral(1);
			select.addCond( new QBCond.Eq(mainTable.getField("INSTID"),'?') );
			select.addCond( new QBCond.Eq(mainTable.getField("STOREID"),'?') );
			select.addCond( new QBCond.Eq(mainTable.getField("UNID"),'?') );
			
			// A correlated subquery on the document table, aliased M, matched column for column to
			// the stub row; wrapping it in NOT EXISTS drops stubs whose unid also has a live
			// document row.
			SQLSelect docSelect = new SQLSelect( SqlUtils.getDocumentTableName(store.getDatabase()), "M" );
			docSelect.addCond( new QBCond.Eq(docSelect.getTable().getField("INSTID"), select.getTable().getField("INSTID")) );
			docSelect.addCond( new QBCond.Eq(docSelect.getTable().getField("STOREID"), select.getTable().getField("STOREID")) );
			docSelect.addCond( new QBCond.Eq(docSelect.getTable().getField("UNID"), select.getTable().getField("UNID")) );
			
			QBCond exists = new QBCond.NotExists(docSelect);
			select.addCond(exists);
			
			sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
			store.putStatement("doc-selectDeletedUnid", sql);
		}
		return sql;
	}

	
	public static int sqlDeleteStubUnid( StoreImpl store, String unid ) throws JsonException {
		String sql = composeDeleteStubUnid(store);
		// Returns the update count reported by the connection; 0 means no stub matched, and no
		// exception is raised for that case.
		int updated = store.getSession().getConnection().executeUpdate(sql, store.getInstanceId(), store._store.getId(), unid );
		return updated;
	}
	private static String composeDeleteStubUnid( StoreImpl store ) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("doc-deleteStubUnid");
		if (sql==null) {
			SQLDelete delete = new SQLDelete( SqlUtils.getDeletionStubTableName(store.getDatabase()) );
			QBTable mainTable = delete.getTable();
			delete.addCond( new QBCond.Eq(mainTable.getField("INSTID"),'?') );
			delete.addCond( new QBCond.Eq(mainTable.getField("STOREID"),'?') );
			delete.addCond( new QBCond.Eq(mainTable.getField("UNID"),'?') );
			
			sql = _SqlUtils.generateDelete( session.getSqlContext(), delete );
			store.putStatement("doc-deleteStubUnid", sql);
		}
		return sql;
	}

	
	
	
	
	
	
	public static int sqlDocumentIDEx( StoreImpl store, String unid, boolean readers ) throws JsonException {
		// A result of 0 from sqlDocumentID is treated as "not found" and turned into a
		// JsonDBException that names the unid and the store.
		int docId = sqlDocumentID(store,unid,readers);
		if(docId==0) {
			throw new JsonDBException(null,"Document with unid {0} does not exist, store: {1}", unid, store);
		}
		return docId;
	}
	public static int sqlDocumentID( StoreImpl store, String unid, boolean readers ) throws JsonException {
		// The readers flag picks the access-filtered statement or the NoRD one. They use separate
		// cache keys, so both can sit in the same store cache at once.
		String sql = readers ? composeSelectID(store) : composeSelectIDNoRD(store);
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getInstanceId(), store._store.getId(), unid );
		try {
			if(rs.next()) {
				// Only the first row's DOCID is read; any further rows are ignored.
				return rs.getInt(1);
			}
		} finally {
			rs.close();
		}
		// 0 is the not-found value that sqlDocumentIDEx checks for.
		return 0;
	}
	private static String composeSelectID( StoreImpl store ) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("doc-selectID");
		if (sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable mainTable = select.addTable( SqlUtils.getDocumentTableName(store.getDatabase()), "D" );
			select.addField(mainTable.getField("DOCID"));
			select.addCond( new QBCond.Eq(mainTable.getField("INSTID"),'?') );
			select.addCond( new QBCond.Eq(mainTable.getField("STOREID"),'?') );
			select.addCond( new QBCond.Eq(mainTable.getField("UNID"),'?') );
			
			if(store.getDatabase().hasDocumentReaderSecurity()) {
				QBCond secCond = _SqlSecurity.sqlAccessCondition( store.getDatabase(), store.getId(), mainTable );
				select.addCond( secCond );
			}
			
			sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
			store.putStatement("doc-selectID", sql);
		}
		return sql;
	}
	/**
	 * Same lookup as composeSelectID but never adds the access condition, whatever the database's
	 * security setting.
	 */
	private static String composeSelectIDNoRD( StoreImpl store ) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("doc-selectIDNoRD");
		if (sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable mainTable = select.addTable( SqlUtils.getDocumentTableName(store.getDatabase()), "D" );
			select.addField(mainTable.getField("DOCID"));
			select.addCond( new QBCond.Eq(mainTable.getField("INSTID"),'?') );
			select.addCond( new QBCond.Eq(mainTable.getField("STOREID"),'?') );
			select.addCond( new QBCond.Eq(mainTable.getField("UNID"),'?') );
			
			sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
			store.putStatement("doc-selectIDNoRD", sql);
		}
		return sql;
	}

	
	
	
	
	
	public static String sqlDocumentUNIDEx( StoreImpl store, int id, boolean readers ) throws JsonException {
		// A null or empty unid, which is what sqlDocumentUNID returns when no row matched, becomes
		// a JsonDBException.
		String unid = sqlDocumentUNID( store,id,readers );
		if(StringUtil.isEmpty(unid)) {
			throw new JsonDBException(null,"Document with id {0} does not exist, store: {1}", id, store);
		}
		return unid;
	}
	public static String sqlDocumentUNID( StoreImpl store, int id, boolean readers ) throws JsonException {
		String sql = readers ? composeSelectUNID(store) : composeSelectUNIDNoRD(store);
		// Only the DOCID is bound, so the match does not depend on this store's instance or store
		// id. The store supplies the session, the statement cache and, with readers set, the scope
		// passed to the access condition.
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, id );
		try {
			if(rs.next()) {
				return rs.getString(1);
			}
		} finally {
			rs.close();
		}
		return null;
	}
	private static String composeSelectUNID( StoreImpl store ) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("doc-selectUNID");
		if (sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable mainTable = select.addTable( SqlUtils.getDocumentTableName(store.getDatabase()), "D" );
			select.addField(mainTable.getField("UNID"));
			select.addCond( new QBCond.Eq(mainTable.getField("DOCID"),'?') );
			
			if(store.getDatabase().hasDocumentReaderSecurity()) {
				QBCond secCond = _SqlSecurity.sqlAccessCondition( store.getDatabase(), store.getId(), mainTable );
				select.addCond( secCond );
			}
			
			sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
			store.putStatement("doc-selectUNID", sql);
		}
		return sql;
	}
	/**
	 * Unfiltered variant of composeSelectUNID, cached under its own key.
	 */
	private static String composeSelectUNIDNoRD( StoreImpl store ) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("doc-selectUNIDNoRD");
		if (sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable mainTable = select.addTable( SqlUtils.getDocumentTableName(store.getDatabase()), "D" );
			select.addField(mainTable.getField("UNID"));
			select.addCond( new QBCond.Eq(mainTable.getField("DOCID"),'?') );
			
			sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
			store.putStatement("doc-selectUNIDNoRD", sql);
		}
		return sql;
	}

	
	
	
	
	
	public static int sqlStoreDocumentCount( StoreImpl store ) throws JsonException {
		// count(*) without grouping returns exactly one row, so the fallback 0 is reached only if
		// the driver returns no row at all.
		String sql = selectStoreDocumentCount(store);
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getInstanceId(), store._store.getId() );
		try {
			if(rs.next()) {
				return rs.getInt(1);
			}
		} finally {
			rs.close();
		}
		return 0;
	}
	private static String selectStoreDocumentCount( StoreImpl store ) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("doc-selectStoreCount");
		if (sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable mainTable = select.addTable( SqlUtils.getDocumentTableName(store.getDatabase()), "D" );
			select.addFormula("count(*)");
			select.addCond( new QBCond.Eq(mainTable.getField("INSTID"),'?') );
			select.addCond( new QBCond.Eq(mainTable.getField("STOREID"),'?') );
			
			if(store.getDatabase().hasDocumentReaderSecurity()) {
				QBCond secCond = _SqlSecurity.sqlAccessCondition( store.getDatabase(), store.getId(), mainTable );
				select.addCond( secCond );
			}
			sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
			store.putStatement("doc-selectStoreCount", sql);
		}
		return sql;
	}
	
	
	/**
	 * Counts documents whose PARENT equals the given unid and whose PSTOREID equals this store's
	 * id, within the current instance.
	 */
	public static int sqlChildrenDocumentCount( StoreImpl store, String unid ) throws JsonException {
		String sql = selectChildrenDocumentCount(store);
		// Binds store.getId() for PSTOREID, while the per-store lookups above bind
		// store._store.getId() for STOREID.
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getInstanceId(), store.getId(), unid );
		try {
			if(rs.next()) {
				return rs.getInt(1);
			}
		} finally {
			rs.close();
		}
		return 0;
	}
	private static String selectChildrenDocumentCount( StoreImpl store ) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("doc-selectChildrenCount");
		if (sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable mainTable = select.addTable( SqlUtils.getDocumentTableName(store.getDatabase()), "D" );
			select.addFormula("count(*)");
			select.addCond( new QBCond.Eq(mainTable.getField("INSTID"),'?') );
			select.addCond( new QBCond.Eq(mainTable.getField("PSTOREID"),'?') );
			select.addCond( new QBCond.Eq(mainTable.getField("PARENT"),'?') );
			
			if(store.getDatabase().hasDocumentReaderSecurity()) {
				QBCond secCond = _SqlSecurity.sqlAccessCondition( store.getDatabase(), store.getId(), mainTable );
				select.addCond( secCond );
			}
			
			sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
			store.putStatement("doc-selectChildrenCount", sql);
		}
		return sql;
	}
	
	
	
	/**
	 * Collects every DOCID of the store that passes the access condition. The select has no ORDER
	 * BY, so the list follows whatever order the database returns.
	 */
	public static IdListImpl sqlDocuments( StoreImpl store ) throws JsonException {
		String sql = selectDocuments(store);
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getInstanceId(), store.getId() );
		try {
			// The list is built inside the try, so an exception while reading rows still closes
			// the result set through the finally block.
			IdListImpl list = new IdListImpl();
			while(rs.next()) {
				list.add( rs.getInt(1) );
			}
			return list;
		} finally {
			rs.close();
		}
	}
	private static String selectDocuments( StoreImpl store ) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("doc-selectDocuments");
		if (sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable mainTable = select.addTable( SqlUtils.getDocumentTableName(store.getDatabase()), "D" );
			select.addField("DOCID");
			select.addCond( new QBCond.Eq(mainTable.getField("INSTID"),'?') );
			select.addCond( new QBCond.Eq(mainTable.getField("STOREID"),'?') );
			
			if(store.getDatabase().hasDocumentReaderSecurity()) {
				QBCond secCond = _SqlSecurity.sqlAccessCondition( store.getDatabase(), store.getId(), mainTable );
				select.addCond( secCond );
			}
			sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
			store.putStatement("doc-selectDocuments", sql);
		}
		return sql;
	}
	
	
	
	/**
	 * Returns the DOCIDs of documents whose PARENT is the given unid and whose PSTOREID is this
	 * store's id; the list is empty when there are none.
	 */
	public static IdListImpl sqlChildrenDocuments( StoreImpl store, String unid ) throws JsonException {
		String sql = selectChildrenDocuments(store);
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getInstanceId(), store.getId(), unid );
		try {
			IdListImpl list = new IdListImpl();
			while(rs.next()) {
				list.add( rs.getInt(1) );
			}
			return list;
		} finally {
			rs.close();
		}
	}
	private static String selectChildrenDocuments( StoreImpl store ) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("doc-selectChildren");
		if (sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable mainTable = select.addTable( SqlUtils.getDocumentTableName(store.getDatabase()), "D" );
			select.addField("DOCID");
			select.addCond( new QBCond.Eq(mainTable.getField("INSTID"),'?') );
			select.addCond( new QBCond.Eq(mainTable.getField("PSTOREID"),'?') );
			select.addCond( new QBCond.Eq(mainTable.getField("PARENT"),'?') );
			
			if(store.getDatabase().hasDocumentReaderSecurity()) {
				QBCond secCond = _SqlSecurity.sqlAccessCondition( store.getDatabase(), store.getId(), mainTable );
				select.addCond( secCond );
			}
			sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
			store.putStatement("doc-selectChildren", sql);
		}
		return sql;
	}
	
	

	/**
	 * Returns the DOCIDs of rows whose SMSTOREID is this store's id and whose SMUNID is the given
	 * unid, in the order the database returns them.
	 */
	public static IdListImpl sqlSyncSlaveDocuments( StoreImpl store, String unid ) throws JsonException {
		String sql = selectSyncSlaveDocuments(store);
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, store.getInstanceId(), store.getId(), unid );
		try {
			IdListImpl list = new IdListImpl();
			while(rs.next()) {
				list.add( rs.getInt(1) );
			}
			return list;
		} finally {
			rs.close();
		}
	}
	private static String selectSyncSlaveDocuments( StoreImpl store ) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("doc-selectSyncSlave");
		if (sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable mainTable = select.addTable( SqlUtils.getDocumentTableName(store.getDatabase()), "D" );
			select.addField("DOCID");
			select.addCond( new QBCond.Eq(mainTable.getField("INSTID"),'?') );
			// The arguments bind instance id, store.getId() and unid to these three '?' in this
			// order.
			select.addCond( new QBCond.Eq(mainTable.getField("SMSTOREID"),'?') );
			select.addCond( new QBCond.Eq(mainTable.getField("SMUNID"),'?') );
			
			if(store.getDatabase().hasDocumentReaderSecurity()) {
				QBCond secCond = _SqlSecurity.sqlAccessCondition( store.getDatabase(), store.getId(), mainTable );
				select.addCond( secCond );
			}
			sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
			store.putStatement("doc-selectSyncSlave", sql);
		}
		return sql;
	}
	
	
	
	/**
	 * Counts every document in this database's instance, filtered by reader access when that is
	 * enabled.
	 */
	public static int sqlDatabaseDocumentCount( DatabaseImpl database ) throws JsonException {
		String sql = selectDatabaseDocumentCount(database);
		SqlResultSet rs = database.getSession().getConnection().executeQuery(sql, database.getInstanceId() );
		try {
			if(rs.next()) {
				return rs.getInt(1);
			}
		} finally {
			rs.close();
		}
		return 0;
	}
	private static String selectDatabaseDocumentCount( DatabaseImpl database ) throws JsonException {
		SessionImpl session = database.getSession();
		String sql = database.getStatement("doc-selectDatabaseCount");
		if (sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable mainTable = select.addTable( SqlUtils.getDocumentTableName(database), "D" );
			select.addFormula("count(*)");
			select.addCond( new QBCond.Eq(mainTable.getField("INSTID"),'?') );
			
			if(database.hasDocumentReaderSecurity()) {
				// The store id is null so the access condition is not limited to one store.
				QBCond secCond = _SqlSecurity.sqlAccessCondition( database, null, mainTable );
				select.addCond( secCond );
			}
			sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
			database.putStatement("doc-selectDatabaseCount", sql);
		}
		return sql;
	}
	
	
	/**
	 * Bit flags combined with '|'. composeSelectRead adds one '?' condition for each set bit,
	 * always in the order instance, store, unid, docid, and the params array must follow the same
	 * order. For example, COND_INSTANCE|COND_STORE|COND_UNID = 7 needs three params, while
	 * COND_ALL = 0 adds no key condition at all.
	 */
	public static final int COND_ALL 		= 0;
	public static final int COND_INSTANCE 	= 1;
	public static final int COND_STORE 		= 2;
	public static final int COND_UNID 		= 4;
	public static final int COND_DOCID 		= 8;
	
	// Get a specific document by docid
	public static _DocumentIterator sqlIterateDocuments( StoreImpl store, int docId, int options ) throws JsonException {
		// The store is used only to reach its database; the query matches DOCID alone and is not
		// limited to this store.
		return sqlIterateDocuments(store.getDatabase(), COND_DOCID, new Object[]{docId}, options);
	}
	
	// Get a specific document by unid
	public static _DocumentIterator sqlIterateDocuments( StoreImpl store, String unid, int options ) throws JsonException {
		// Params follow composeSelectRead's condition order: instance, store, unid.
		return sqlIterateDocuments(store.getDatabase(), COND_INSTANCE|COND_STORE|COND_UNID, new Object[]{store.getInstanceId(),store._store.getId(),unid}, options);
	}
	public static _DocumentIterator sqlIterateDocuments( DatabaseImpl database, _Store _store, String unid ) throws JsonException {
		// Same unid lookup, but takes the database and _Store metadata directly and uses options
		// 0.
		return sqlIterateDocuments(database, COND_INSTANCE|COND_STORE|COND_UNID, new Object[]{database.getInstanceId(),_store.getId(),unid}, 0);
	}
	
	// Get all the documents of this store
	public static _DocumentIterator sqlIterateDocuments( StoreImpl store, int options ) throws JsonException {
		// Flags 3 select every row with this instance and store id that passes the access
		// condition.
		return sqlIterateDocuments(store.getDatabase(), COND_INSTANCE|COND_STORE, new Object[]{store.getInstanceId(),store._store.getId()}, options);
	}
	
	// Count all the documents in the document table
	public static int sqlCountAllDatabaseDocuments( DatabaseImpl database ) throws JsonException {
		// Built fresh on every call and never cached. It has no conditions and no access filter,
		// so it counts every row of the document table whatever its INSTID.
		SQLSelect select = new SQLSelect();
		select.addTable(SqlUtils.getDocumentTableName(database), "D" );
		select.addFormula("count(*)");
		String sql = _SqlUtils.generateSelect( database.getSession().getSqlContext(), select );
		SqlResultSet rs = database.getSession().getConnection().executeQuery( sql );
		try {
			if(rs.next()) {
				return rs.getInt(1);
			}
		} finally {
			rs.close();
		}
		return 0;
	}
	
	


	// Get a specific document by docid
	public static _DocumentIterator sqlIterateDocuments( DatabaseImpl database, int docId, int options ) throws JsonException {
		// cursorOptions 0 is passed to prepareStatement; the other overloads without cursor
		// options also use 0.
		return sqlIterateDocuments(database, COND_DOCID, new Object[]{docId}, options,0);
	}
	
	// Generic
	public static _DocumentIterator sqlIterateDocuments( DatabaseImpl database, int cond, Object[] params, int options ) throws JsonException {
		return sqlIterateDocuments(database, cond, params, options,0);
	}
	
	// Generic
	public static _DocumentIterator sqlIterateDocuments( DatabaseImpl database, int cond, Object[] params, int options, int cursorOptions ) throws JsonException {
		// The statement comes from the database-level cache keyed by cond and security flag, so it
		// is shared by all stores of the database.
		String sql = composeSelectRead(database,cond);
		SqlStatement st = database.getSession().getConnection().prepareStatement(sql,cursorOptions);
		SqlResultSet rs = st.executeQuery(params);
		// The result set is not closed here. It passes to the returned _DocumentIterator, and
		// closing it also closes the prepared statement because of this flag.
		rs.setCloseStatement(true); // Close the statement when the ResultSet is done
		return new _DocumentIterator(database,rs,options);
	}

	
	public static String composeSelectReadId( DatabaseImpl database ) throws JsonException {
		// Exposes the docid-only read statement for callers that bind the DOCID themselves.
		return composeSelectRead(database,COND_DOCID);
	}
	public static String composeSelectRead( DatabaseImpl database, int cond ) throws JsonException {
		boolean handleSecurity = database.hasDocumentReaderSecurity();
		SessionImpl session = database.getSession();
		// The key holds both the condition mask and the security flag. For example, cond 7 with
		// security off caches as "doc-selectRead-7_false", so turning reader security on produces
		// and caches a separate statement instead of reusing the unfiltered one.
		String key = "doc-selectRead-"+cond+"_"+handleSecurity;
		String sql = database.getStatement(key);
		if (sql==null) {
			SQLSelect select = new SQLSelect();
			QBTable mainTable = select.addTable( SqlUtils.getDocumentTableName(database), "D" );
			// The result columns come back in this order, STOREID at index 1 through CHANGES at
			// index 14, in the result set handed to _DocumentIterator.
			select.addField(mainTable.getField("STOREID"));
			select.addField(mainTable.getField("INSTID"));
			select.addField(mainTable.getField("DOCID"));
			select.addField(mainTable.getField("UNID"));
			select.addField(mainTable.getField("REPID"));
			select.addField(mainTable.getField("SEQID"));
			select.addField(mainTable.getField("UPDID"));
			select.addField(mainTable.getField("CDATE"));
			select.addField(mainTable.getField("CUSER"));
			select.addField(mainTable.getField("MDATE"));
			select.addField(mainTable.getField("MUSER"));
			select.addField(mainTable.getField("UDATE"));
			// The JSON column is added through addJsonField instead of addField, so the SQL
			// builder treats it separately from the plain columns.
			select.addJsonField(mainTable.getField("JSON"));
			select.addField(mainTable.getField("CHANGES"));
			// Each flag is tested in a fixed order, so the order of the '?' markers depends only
			// on which bits are set, not on how the caller wrote the mask.
			if((cond&COND_INSTANCE)!=0) {
				select.addCond( new QBCond.Eq(mainTable.getField("INSTID"),'?') );
			}
			if((cond&COND_STORE)!=0) {
				select.addCond( new QBCond.Eq(mainTable.getField("STOREID"),'?') );
			}
			if((cond&COND_UNID)!=0) {
				select.addCond( new QBCond.Eq(mainTable.getField("UNID"),'?') );
			}
			if((cond&COND_DOCID)!=0) {
				select.addCond( new QBCond.Eq(mainTable.getField("DOCID"),'?') );
			}
			if(handleSecurity) {
				// The store id is null because one cached statement serves every store of the
				// database.
				QBCond secCond = _SqlSecurity.sqlAccessCondition( database, null, mainTable );
				select.addCond( secCond );
			}
			sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
			database.putStatement(key, sql);
		}
		return sql;
	}
	
}
