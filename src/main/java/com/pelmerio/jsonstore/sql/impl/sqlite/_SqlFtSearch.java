package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.meta._FtSearch;

/** Operations for Sql. */
public class _SqlFtSearch {

	//
	// FTSEARCH
	//
	
	/** Delete the ftsearch entries for a given document id. */
	public static void sqlFtSearchDeleteDocId(StoreImpl store, _FtSearch ftSearchDef, int docId) throws JsonException {
		// The full text row uses the document id as its ROWID, so one document has at most one
		// entry.
		String sql = new StringBuilder("DELETE FROM ")
				.append(SqliteUtils.sqlTableName(store.getDatabase(), "FTS")) 
				.append(" WHERE ROWID=?")
				.toString();
		store.getSession().getConnection().executeUpdate(sql, new Object[] {docId});
	}
	
	/** Create a full text search index entry for a given document. */
	public static void sqlCreateFtSearchEntry(DocumentImpl doc, _FtSearch ftSearchDef, String value) throws JsonException {
		String sql = new StringBuilder("INSERT INTO ")
							.append(SqliteUtils.sqlTableName(doc.getDatabase(), "FTS")) 
							.append(" (ROWID,NAME,UDATE,DATA) VALUES(?,?,?,?)")
							.toString();
		
		// NAME is always written as an empty string; UDATE is the last modification time in
		// milliseconds.
		doc.getSession().getConnection().executeUpdate(sql, new Object[] {
				doc.getDocId(),
				"",
				doc.getLastModificationDate().getTime(),
				value
		});
	}
	
}
