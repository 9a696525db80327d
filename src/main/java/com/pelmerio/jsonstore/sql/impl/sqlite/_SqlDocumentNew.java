/*
 * Inserts a new document row into the DOC table and returns the auto-increment DOCID that the
 * database generated for it. Parent and sync-master references may carry a store id after a colon;
 * they are split into id and store columns, and the current store is used when no store is given.
 * The document unid must be non-empty, and the JSON passes through SQLite's json() function on
 * insert.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.impl._DocumentData;
import com.pelmerio.jsonstore.sql.security.SecurityEntryImpl;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlStatement;

import java.sql.Timestamp;

public class _SqlDocumentNew {
	
	public static int sqlCreateDocument(DocumentImpl doc, _DocumentData docData, long udate, SecurityEntryImpl secEntries) throws JsonException  {
		StoreImpl store = doc.getStore();
		SqlConnection connection = store.getSession().getConnection();
		
		if(StringUtil.isEmpty(doc.getUnid())) {
			throw new JsonDBException(null,"Document unid cannot be empty");
		}
		
		{
			String parentId = null;
			String pStoreId = null;
			// Splits at the first colon: a parent of "abc:s2" gives PARENT "abc" and PSTOREID
			// "s2", while "abc" alone gets the current store id; with no parent both columns stay
			// null.
			if(StringUtil.isNotEmpty(doc.getParentUnid())) {
				parentId = doc.getParentUnid();
				int pos = parentId.indexOf(':');
				if(pos>=0) {
					pStoreId = parentId.substring(pos+1);
					parentId = parentId.substring(0,pos);
				} else {
					pStoreId = store._store.getId();
				}
			}
			// Without a sync master the document points to its own unid and store.
			String smId = doc.getUnid();
			String smStoreId = store._store.getId();
			if(StringUtil.isNotEmpty(doc.getSyncMasterUnid())) {
				smId = doc.getSyncMasterUnid();
				int pos = smId.indexOf(':');
				if(pos>=0) {
					smStoreId = smId.substring(pos+1);
					smId = smId.substring(0,pos);
				} else {
					smStoreId = store._store.getId();
				}
			}
			
			String sql = new StringBuilder("INSERT INTO ")
				.append(SqliteUtils.sqlTableName(store.getDatabase(), "DOC"))
				.append(" (INSTID,STOREID,UNID,REPID,PSTOREID,PARENT,SMSTOREID,SMUNID,SEQID,UPDID,UDATE,CDATE,CUSER,MDATE,MUSER,RSEC,RSED,JSON,CHANGES,CDATETS,MDATETS) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,json(?),?,?,?)")
				.toString();
			// The statement reports the generated auto-increment id
			SqlStatement stmt = connection.prepareStatement(sql, 1);
			try {
				// Dates are written twice, as raw millisecond values in CDATE and MDATE and as
				// Timestamps in CDATETS and MDATETS.
				stmt.executeUpdate(
						store.getInstanceId(), store._store.getId(), doc.getUnid(), docData.replicaId, pStoreId, parentId, smStoreId, smId,
						docData.seqId, docData.updateId, udate, 
						docData.cdate, docData.cuser,
						docData.mdate, docData.muser,
						secEntries.getSecFlag(),
						secEntries.getSedFlag(),
						connection.createJson(JsonJavaFactory.instance, doc.getJson()), 
						docData.changes,
						new Timestamp(docData.cdate),
						new Timestamp(docData.mdate));
				int id = stmt.getAutoIncValue();
				return id;
			} finally {
				stmt.close();
			}
		}
	}
}
