/*
 * Rewrites an existing document row found by DOCID, with an optional optimistic check on its
 * modification date. Parent and sync-master references are split into unid and store columns the
 * same way as on creation. updateDocument builds two statement variants, with and without the
 * MDATE condition, and caches each per store under a key ending in "true" or "false". Creation
 * columns such as UNID, CDATE and CUSER are not in the SET list, so an update keeps them.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.impl._DocumentData;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.jsonstore.sql.security.SecurityEntryImpl;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.sql.sqlbuilder.QBCond;
import com.pelmerio.sql.sqlbuilder.SQLUpdate;

import java.sql.Timestamp;

public class _SqlDocumentUpdate {

	/**
	 * A checkDate above zero selects the checked statement; zero or a negative value skips the
	 * check.
	 */
	public static void sqlUpdateDocument(DocumentImpl doc, _DocumentData docData, long udate, SecurityEntryImpl secEntries, long checkDate) throws JsonException {
		StoreImpl store = doc.getStore();
		SqlConnection connection = store.getSession().getConnection();
		String sql;
		
		String parentId = null;
		String pStoreId = null;
		if(StringUtil.isNotEmpty(doc.getParentUnid())) {
			parentId = doc.getParentUnid();
			// As on creation, "abc:s2" splits at the first colon into parent "abc" in store "s2",
			// and a parent without a colon gets the current store.
			int pos = parentId.indexOf(':');
			if(pos>=0) {
				pStoreId = parentId.substring(pos+1);
				parentId = parentId.substring(0,pos);
			} else {
				pStoreId = store._store.getId();
			}
		}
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

		// The row changes only if its MDATE still equals checkDate; e.g. read with MDATE 5000,
		// then another writer sets 6000, so this update matches 0 rows and throws.
		if(checkDate>0) {
			sql = updateDocument(store,true);
			int updated = connection.executeUpdate(sql, 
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
				connection.createJson(doc.getJsonFactory(),doc.getJson()),
				docData.changes,
				new Timestamp(docData.mdate),
				doc.getDocId(),
				checkDate);
			if(updated==0) {
				throw new JsonDBException(null, "Document {0} has been updated concurrently since is was read from the database", doc.getUnid());
			}
		} else {
			// The update count is ignored here, so an unknown docId updates nothing and raises no
			// error.
			sql = updateDocument(store,false);
			connection.executeUpdate(sql, 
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
				connection.createJson(doc.getJsonFactory(),doc.getJson()),
				docData.changes,
				new Timestamp(docData.mdate),
				doc.getDocId());
		}
	}

	/**
	 * Placeholders bind as the 15 SET columns in order, then DOCID, then MDATE when checkDate is
	 * true, matching the argument lists in sqlUpdateDocument.
	 */
	public static String updateDocument(StoreImpl store, boolean checkDate) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("create-updateDocument-"+checkDate);
		if(sql==null) {
			SQLUpdate update = new SQLUpdate(SqlUtils.getDocumentTableName(store.getDatabase()));
			update.addColumn("REPID");
			update.addColumn("PSTOREID");
			update.addColumn("PARENT");
			update.addColumn("SMSTOREID");
			update.addColumn("SMUNID");
			update.addColumn("SEQID");
			update.addColumn("UPDID");
			update.addColumn("UDATE");
			update.addColumn("MDATE");
			update.addColumn("MUSER");
			update.addColumn("RSEC");
			update.addColumn("RSED");
			update.addColumnJson("JSON");
			update.addColumn("CHANGES");
			update.addColumn("MDATETS");
			update.addCond(new QBCond.Eq(update.getTable().getField("DOCID"),'?'));
			if(checkDate) {
				update.addCond(new QBCond.Eq(update.getTable().getField("MDATE"),'?'));
			}
			sql = _SqlUtils.generateUpdate(session.getSqlContext(), update);
			store.putStatement("create-updateDocument-"+checkDate, sql);
		}		
		return sql;
	}

}
