/*
 * Maintains the rows of a general index table that belong to an index definition. Rows can be
 * cleared for a whole index or for one document, and a new row holds the index id, the store
 * instance and id, the document id, an encoded key and a JSON value. Each statement is generated
 * once per store and cached under a fixed key. Creating an entry returns the auto-increment id of
 * the inserted row.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.Random;
import com.pelmerio.jsonstore.meta._Index;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlStatement;
import com.pelmerio.sql.sqlbuilder.QBCond;
import com.pelmerio.sql.sqlbuilder.SQLDelete;
import com.pelmerio.sql.sqlbuilder.SQLInsert;

/**
 * Database version of the index utilities.
 */
public class _SqlIndex {

	
	//
	// Delete all the entries of an index
	//
	public static void sqlIndexDeleteAll(StoreImpl store, _Index indexDef) throws JsonException {
		String sql = deleteAll(store);
		
		SqlConnection conn = store.getSession().getConnection();
		// Only the index id is bound, so every row of this index is removed, whatever document it
		// belongs to.
		conn.executeUpdate(sql, indexDef.getId());
	}
	private static String deleteAll(StoreImpl store) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("index-deleteAll");
		if(sql==null) {
			SQLDelete delete = new SQLDelete(SqlUtils.getIndexTableName(store.getDatabase()));
			delete.addCond(new QBCond.Eq(delete.getTable().getField("IDXID"), '?'));
			// do it
			sql = _SqlUtils.generateDelete(session.getSqlContext(),delete);
			store.putStatement("index-deleteAll",sql);
		}
		return sql;
	}


	//
	// Delete the entry for a doc id
	//
	public static void sqlIndexDeleteDocId(StoreImpl store, _Index indexDef, int docId) throws JsonException {
		String sql = deleteDocId(store);
		
		SqlConnection conn = store.getSession().getConnection();
		// The index id and the document id are bound in the same order as the IDXID and DOCID
		// conditions are added in deleteDocId.
		conn.executeUpdate(sql, indexDef.getId(),docId);
	}
	private static String deleteDocId(StoreImpl store) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("index-deleteDocId");
		if(sql==null) {
			SQLDelete delete = new SQLDelete(_SqlUtils.getIndexTableName(store.getDatabase()));
			delete.addCond(new QBCond.Eq(delete.getTable().getField("IDXID"), '?'));
			delete.addCond(new QBCond.Eq(delete.getTable().getField("DOCID"), '?'));
			// do it
			sql = _SqlUtils.generateDelete(session.getSqlContext(),delete);
			store.putStatement("index-deleteDocId",sql);
		}
		return sql;
	}


	//
	// Create a new Entry
	//
	public static int sqlCreateIndexEntry(DocumentImpl doc, _Index indexDef, Object key, Object value) throws JsonException {
		SessionImpl session = doc.getStore().getSession();
		SqlConnection conn = session.getConnection();
		String sql = insertIndexEntry(doc,indexDef);
		// The statement is closed in the finally block, so it is released even when encoding or
		// the update throws.
		SqlStatement stmt = conn.prepareStatement(sql,1);
		try {
			// The key is encoded to a string according to the index's simple key type; the same
			// string fills AKEY and, for unique indexes, UAKEY.
			String sKey = SessionImpl.keyEncoder.encode(doc.getDatabase(), key, indexDef.getSimpleKeyType());
			// For a non-unique index UAKEY gets a random unique long as a string, so two documents
			// with the same key still get distinct UAKEY values; a unique index reuses the encoded
			// key, so a repeated key collides there.
			String uKey = (indexDef.isUniqueKey()?sKey:Random.generateUniqueLongIdAsString());
			
			// Arguments follow the column order of insertIndexEntry: IDXID, INSTID, STOREID,
			// DOCID, UAKEY, AKEY, JSON, with the value converted to the connection's JSON form.
			stmt.executeUpdate(
					indexDef.getId(), 
					doc.store.getInstanceId(), 
					doc.store._store.getId(), 
					doc.getDocId(), 
					uKey, 
					sKey,
					conn.createJson(doc.getJsonFactory(), value));
			// The id returned to the caller is the auto-increment value generated for the inserted
			// row.
			int id = stmt.getAutoIncValue();
			return id;
		} finally {
			stmt.close();
		}
	}
	private static String insertIndexEntry(DocumentImpl doc,_Index indexDef) throws JsonException {
		SessionImpl session = doc.getStore().getSession();
		String sql = doc.getStore().getStatement("index-insertIndexEntry");
		if(sql==null) {

			SQLInsert insert = new SQLInsert(SqlUtils.getIndexTableName(doc.getDatabase()),true);
			insert.addColumn("IDXID");
			insert.addColumn("INSTID");
			insert.addColumn("STOREID");
			insert.addColumn("DOCID");
			insert.addColumn("UAKEY");
			insert.addColumn("AKEY");
			// JSON is added through addColumnJson rather than addColumn, so the builder can give
			// this column the database's JSON handling.
			insert.addColumnJson("JSON");
			sql = _SqlUtils.generateInsert(session.getSqlContext(),insert);
			doc.getStore().putStatement("index-insertIndexEntry",sql);
			
		}
		return sql;
	}
}
