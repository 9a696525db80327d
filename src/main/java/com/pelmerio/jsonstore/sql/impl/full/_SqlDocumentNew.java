/*
 * Inserts a new document row and returns the key the database generates for it. sqlCreateDocument
 * splits the parent and sync-master references, written as "unid" or "unid:storeId", into separate
 * unid and store columns. It then binds its values in exactly the order of the columns declared by
 * insertDocument. insertDocument builds that insert once per store and caches its text under
 * "create-insertDocument".
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.impl._DocumentData;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.jsonstore.sql.security.SecurityEntryImpl;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlStatement;
import com.pelmerio.sql.sqlbuilder.SQLInsert;

import java.sql.Statement;
import java.sql.Timestamp;

public class _SqlDocumentNew {

	/**
	 * Rejects a document with an empty unid before any SQL runs; with no parent both parent
	 * columns are bound null.
	 */
	public static int sqlCreateDocument(DocumentImpl doc, _DocumentData docData, long udate, SecurityEntryImpl secEntries) throws JsonException {
		StoreImpl store = doc.getStore();
		SqlConnection connection = store.getSession().getConnection();
		
		if(StringUtil.isEmpty(doc.getUnid())) {
			throw new JsonDBException(null,"Document unid cannot be empty");
		}
		
		// Create the document
		String sql = insertDocument(store);
		String parentId = null;
		String pStoreId = null;
		if(StringUtil.isNotEmpty(doc.getParentUnid())) {
			parentId = doc.getParentUnid();
			// Splits at the first colon, so "abc:s2" gives parent "abc" in store "s2", "a:b:c"
			// gives store "b:c", and "abc" alone falls back to the current store.
			int pos = parentId.indexOf(':');
			if(pos>=0) {
				pStoreId = parentId.substring(pos+1);
				parentId = parentId.substring(0,pos);
			} else {
				pStoreId = store._store.getId();
			}
		}
		// Without a sync master the document points at itself, using its own unid and store; a
		// sync master without a colon keeps the current store.
		String smId = doc.getUnid();
		String smStoreId = store._store.getId();
		if(StringUtil.isNotEmpty(doc.getSyncMasterUnid())) {
			smId = doc.getSyncMasterUnid();
			int pos = smId.indexOf(':');
			if(pos>=0) {
				smStoreId = smId.substring(pos+1);
				smId = smId.substring(0,pos);
			}
		}
		// Insert the record in the database
			SqlStatement stmt = connection.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
			try {
				// The 21 arguments must follow the column list in insertDocument one for one; the
				// creation and modification dates are stored both as millisecond values and as
				// Timestamps for CDATETS and MDATETS.
				stmt.executeUpdate(
					store.getInstanceId(),
					store._store.getId(),
					doc.getUnid(),
					docData.replicaId,
					pStoreId,
					parentId,
					smStoreId,
					smId,
					docData.seqId,
					docData.updateId,
					udate,
					docData.cdate,
					docData.cuser,
					docData.mdate,
					docData.muser,
					secEntries.getSecFlag(),
					secEntries.getSedFlag(),
					connection.createJson(doc.getJsonFactory(),doc.getJson()),
					docData.changes,
					new Timestamp(docData.cdate),
					new Timestamp(docData.mdate)
				);
				int id = stmt.getAutoIncValue();
				return id;
			} finally {
				stmt.close();
			}
	}
	
	public static String insertDocument(StoreImpl store) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("create-insertDocument");
		if(sql==null) {
			// The column order here is the binding order sqlCreateDocument depends on; adding or
			// moving a column means changing both.
			SQLInsert insert = new SQLInsert(SqlUtils.getDocumentTableName(store.getDatabase()),true);
			insert.addColumn("INSTID");
			insert.addColumn("STOREID");
			insert.addColumn("UNID");
			insert.addColumn("REPID");
			insert.addColumn("PSTOREID");
			insert.addColumn("PARENT");
			insert.addColumn("SMSTOREID");
			insert.addColumn("SMUNID");
			insert.addColumn("SEQID");
			insert.addColumn("UPDID");
			insert.addColumn("UDATE");
			insert.addColumn("CDATE");
			insert.addColumn("CUSER");
			insert.addColumn("MDATE");
			insert.addColumn("MUSER");
			insert.addColumn("RSEC");
			insert.addColumn("RSED");
			insert.addColumnJson("JSON");
			insert.addColumn("CHANGES");
			insert.addColumn("CDATETS");
			insert.addColumn("MDATETS");
			sql = _SqlUtils.generateInsert(session.getSqlContext(), insert);
			store.putStatement("create-insertDocument", sql);
		}
		return sql;
	}
	
}
