package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.util.Random;
import com.pelmerio.jsonstore.meta._Index;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlStatement;

/** Operations for Sql. */
public class _SqlIndex {
	
	//
	// INDEXES
	//

	/** Remove all the index values corresponding to a given index definition. */
	public static void sqlIndexDeleteAll(StoreImpl store, _Index indexDef) throws JsonException {
		String sql = new StringBuilder("DELETE FROM ")
				.append(SqliteUtils.sqlTableName(store.getDatabase(), "IDX")) 
				.append(" WHERE IDXID=?")
				.toString();
		store.getSession().getConnection().executeUpdate(sql, new Object[] {indexDef.getId()});
	}

	/** Remove all the index values corresponding to a given index definition, for a given document. */
	public static void sqlIndexDeleteDocId(StoreImpl store, _Index indexDef, int docId) throws JsonException {
		String sql = new StringBuilder("DELETE FROM ")
				.append(SqliteUtils.sqlTableName(store.getDatabase(), "IDX")) 
				.append(" WHERE IDXID=? AND DOCID=?")
				.toString();
		store.getSession().getConnection().executeUpdate(sql, new Object[] {indexDef.getId(),docId});
	}
	
	/** Create an index entry for a given index definition, for a given document and a key/value. */
	public static int sqlCreateIndexEntry(DocumentImpl doc, _Index indexDef, Object key, Object value) throws JsonException {
		SessionImpl session = doc.getStore().getSession();
		SqlConnection connection = session.getConnection();
		String sql = new StringBuilder("INSERT INTO ")
									.append(SqliteUtils.sqlTableName(doc.getDatabase(), "IDX")) 
									.append(" (IDXID,INSTID,STOREID,DOCID,UAKEY,AKEY,JSON) VALUES(?,?,?,?,?,?,json(?))")
									.toString();
		// Prepared so the auto-increment value can be read back
		SqlStatement stmt = connection.prepareStatement(sql,1);
		try {
			String sKey = SessionImpl.keyEncoder.encode(doc.getDatabase(), key, indexDef.getSimpleKeyType());
			// With a unique key UAKEY repeats the encoded key so duplicates collide; otherwise a
			// random id keeps UAKEY distinct for each row.
			String uKey = indexDef.isUniqueKey() ? sKey : Random.generateUniqueLongIdAsString();
			// Save now the data
			stmt.executeUpdate(new Object[] {		 	
					indexDef.getId(), 
					doc.store.getInstanceId(),
					doc.store._store.getId(),
					doc.getDocId(),
					uKey,
					sKey,
					connection.createJson(JsonJavaFactory.instance,value)
			});
			// This is the row id of the new index entry, used as the RID for its IDV value rows.
			int id = stmt.getAutoIncValue();
			return id;
		} finally {
			stmt.close();
		}		
	}
	
}
