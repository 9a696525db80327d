/*
 * Stores a document's read-access and read-deny entries in the SEC and SED tables, one row per
 * entry with its RDONLY value. The public method picks the tables from the document's security
 * bits, and the private helper replaces the rows, deleting old ones first unless the document is
 * new.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.security.SecurityEntryImpl;
import com.pelmerio.jsonstore.sql.security.SqlQuerySecurity;
import com.pelmerio.rdbc.SqlStatement;

import java.util.Map;

public class _SqlSecurity extends SqlQuerySecurity {
	//
	// DOCUMENTS
	//

	public static void sqlSaveSecurityFields(StoreImpl store, int docId, SecurityEntryImpl entries, boolean newDocument) throws JsonException {
		int docSecurity = entries.getDocumentSecurity();
		// Bit 1: read access entries, bit 2: read deny entries
		if((docSecurity & 1)!=0) {
			String tableName = SqliteUtils.sqlTableName(store.getDatabase(), "SEC");
			sqlSaveSecurityFields(store.getSession(),tableName,docId,entries.getSec(),newDocument,true);
		}
		if((docSecurity & 2)!=0) {
			String tableName = SqliteUtils.sqlTableName(store.getDatabase(), "SED");
			sqlSaveSecurityFields(store.getSession(),tableName,docId,entries.getSed(),newDocument,false);
		}
	}
	
	private static void sqlSaveSecurityFields(SessionImpl session,String tableName, int docId, Map<String,Integer> map, boolean newDocument, boolean include) throws JsonException {
		// TODO: that's not super-efficient
		if(!newDocument) {
			// Existing documents lose their old rows first, so the inserts replace entries instead
			// of adding to them.
			String sql = new StringBuilder("DELETE FROM ")
					.append(tableName) 
					.append(" WHERE DOCID=?")
					.toString();
			session.getConnection().executeUpdate(sql, new Object[] {docId});
		}
		
		boolean hasEntries = (map!=null) && !map.isEmpty();
		// An access table with an empty or null map still gets one "*" row with RDONLY 0, while an
		// empty deny map writes nothing.
		if(hasEntries || include) {
			String sql = new StringBuilder("INSERT INTO ")
									.append(tableName)
									.append(" (DOCID,ENTRY,RDONLY) VALUES(?,?,?)")
									.toString();
			SqlStatement qstmt = session.getConnection().prepareStatement(sql,0);
			try {
				if(hasEntries) {
					for(Map.Entry<String,Integer> entry: map.entrySet()) {
						qstmt.addBatchUpdate(new Object[]{
								docId, // TODO unid
								entry.getKey(),
								entry.getValue().shortValue()
						});
					}
				} else {
					qstmt.addBatchUpdate(new Object[]{
							docId, // TODO unid
							"*",
							0
					});
				}
				// All rows go out in one batch after they are added.
				qstmt.executeBatchUpdate();
			} finally {
				qstmt.close();
			}
		}
	}

}
