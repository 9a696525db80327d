/*
 * Rewrites one document's row in the store's DOC table from the document, its replication data and
 * its security flags, keyed on DOCID. Parent and sync-master references in "unid:storeId" form are
 * split into separate unid and store columns. With a positive check date, the row is updated only
 * while MDATE still matches; otherwise an exception is thrown.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.impl._DocumentData;
import com.pelmerio.jsonstore.sql.security.SecurityEntryImpl;
import com.pelmerio.rdbc.SqlConnection;

import java.sql.Timestamp;

/** Operations for Sql. */
public class _SqlDocumentUpdate {

	//
	// CONTENT
	//
	
	/** Update a document in the store. */
	public static void sqlUpdateDocument(DocumentImpl doc, _DocumentData docData, long udate, SecurityEntryImpl secEntries, long checkDate) throws JsonException {
		StoreImpl store = doc.getStore();
		SqlConnection connection = store.getSession().getConnection();
		String sql = new StringBuilder("UPDATE ")
				.append(SqliteUtils.sqlTableName(store.getDatabase(), "DOC")) 
				.append(" SET REPID=?, PSTOREID=?, PARENT=?, SMSTOREID=?, SMUNID=?, SEQID=?, UPDID=?, UDATE=?, MDATE=?, MUSER=?, RSEC=?, RSED=?, JSON=json(?), CHANGES=?, MDATETS=? WHERE DOCID=?")
				.toString();
		
		// Both stay null when the document has no parent, so PARENT and PSTOREID are written as
		// null.
		String parentId = null;
		String pStoreId = null;
		if(StringUtil.isNotEmpty(doc.getParentUnid())) {
			parentId = doc.getParentUnid();
			// "abc:s1" splits into parentId "abc" and pStoreId "s1"; without a colon the parent is
			// taken to be in this store.
			int pos = parentId.indexOf(':');
			if(pos>=0) {
				pStoreId = parentId.substring(pos+1);
				parentId = parentId.substring(0,pos);
			} else {
				pStoreId = store.getId();
			}
		} 
		// Defaults to the document's own unid in the underlying store, so a document with no sync
		// master points at itself.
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
		
		// Appending MDATE=? makes checkDate the 17th parameter, after DOCID.
		if(checkDate>0) {
			sql += " AND MDATE=?";
			int updated = connection.executeUpdate(sql, new Object[] {
							docData.replicaId, 
							pStoreId, 
							parentId, 
							smStoreId, 
							smId, 
							docData.seqId, 
							docData.updateId, 
							udate, 
							docData.mdate, 
							docData.muser, 
							secEntries.getSecFlag(),
							secEntries.getSedFlag(),
							connection.createJson(JsonJavaFactory.instance,doc.getJson()),
							docData.changes,
							new Timestamp(docData.mdate),
							doc.getDocId(),
							checkDate});
			// Zero rows means MDATE no longer equals checkDate or no row has this DOCID.
			if(updated==0) {
				throw new JsonDBException(null,"Document {0} has been updated concurrently since is was read from the database");
			}
		} else {
		    // Without a check date the row is overwritten unconditionally and the updated count is
		    // ignored.
		    doc.getSession().getConnection().executeUpdate(sql, new Object[] {
		                    docData.replicaId, 
		                    pStoreId, 
		                    parentId, 
		                    smStoreId, 
		                    smId, 
		                    docData.seqId, 
		                    docData.updateId, 
		                    udate, 
		                    docData.mdate, 
		                    docData.muser, 
		                    secEntries.getSecFlag(),
		                    secEntries.getSedFlag(),
		                    connection.createJson(JsonJavaFactory.instance,doc.getJson()),
		                    docData.changes,
		                    new Timestamp(docData.mdate),
		                    doc.getDocId()});
		}
	}

}
