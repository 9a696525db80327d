/*
 * Writes and removes full-text search rows for a document. One call deletes every row for a
 * document id. The other inserts one row holding the document id, an empty name, the last
 * modification time in milliseconds and the text. Each SQL string is built once and cached on the
 * store under a fixed key, so later calls reuse it.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.meta._FtSearch;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.sql.drivers.DBDriver;
import com.pelmerio.sql.sqlbuilder.QBCond;
import com.pelmerio.sql.sqlbuilder.SQLDelete;
import com.pelmerio.sql.sqlbuilder.SQLInsert;

/**
 * Database version of the full text index utilities.
 */
public class _SqlFtSearch {

	//
	// Delete a document
	//
	public static void sqlFtSearchDeleteDocId(StoreImpl store, _FtSearch ftSearchDef, int docId) throws JsonException {
		String sql = deleteDocId(store);
		SqlConnection conn = store.getSession().getConnection();
		// The document id is the only bound value and fills the single '?' on DOCID; the search
		// definition argument takes no part in the statement.
		conn.executeUpdate(sql, docId);
	}
	private static String deleteDocId(StoreImpl store) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("fts-deleteDocId");
		if(sql==null) {
			SQLDelete delete = new SQLDelete(SqlUtils.getFtSearchTableName(store.getDatabase()));
			delete.addCond(new QBCond.Eq(delete.getTable().getField("DOCID"), '?'));
			// do it
			sql = _SqlUtils.generateDelete(session.getSqlContext(),delete);
			store.putStatement("fts-deleteDocId",sql);
		}
		return sql;
	}

	//
	// Create a new Entry
	//
	public static void sqlCreateFtSearchEntry(DocumentImpl doc, _FtSearch ftSearchDef, String value) throws JsonException {
		DBDriver.DbType type = doc.getSession().getSqlContext().getDbDriver().getDatabaseType();
		// On SQLite the document id is written to ROWID instead of DOCID, which changes the column
		// list of the generated insert.
		boolean sqlite = (type==DBDriver.DbType.SQLITE);
		
		String sql = insertFtSearchEntry(doc,sqlite);
				
		SqlConnection conn = doc.getSession().getConnection();
		// Values are bound in column order: document id (ROWID or DOCID), NAME as an empty string,
		// UDATE as epoch milliseconds, then DATA.
		conn.executeUpdate(sql,doc.getDocId(), "",doc.getLastModificationDate().getTime(),value);
	}

	private static String insertFtSearchEntry(DocumentImpl doc,boolean sqlite) throws JsonException {

		SessionImpl session = doc.getStore().getSession();
		String sql = doc.getStore().getStatement("fts-insertEntry");
		// The cache key does not include the SQLite flag, so the first statement built for a store
		// is the one every later call reuses.
		if(sql==null) {
			SQLInsert insert = new SQLInsert(SqlUtils.getFtSearchTableName(doc.getDatabase()),true);
			if(sqlite) {
				insert.addColumn("ROWID");
			} else {
				insert.addColumn("DOCID");
			}
			insert.addColumn("NAME");
			insert.addColumn("UDATE");
			insert.addColumn("DATA");
			sql = _SqlUtils.generateInsert(session.getSqlContext(),insert);
			doc.getStore().putStatement("fts-insertEntry",sql);
		}
		return sql;
		
	}

}
