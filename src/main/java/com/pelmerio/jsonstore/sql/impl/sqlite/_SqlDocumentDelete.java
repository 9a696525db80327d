/*
 * Deletes documents from the SQLite document table, picked by id, id list, store, index or
 * instance, and keeps replication stubs, child documents and touch dependencies consistent. Each
 * public entry builds an anonymous DeleteHelper that supplies the SQL WHERE condition, its bound
 * values and a store id for security filtering, then hands it to _sqlDocumentDelete, which wraps
 * DeleteHelper.execDelete in a session transaction. execDelete first collects children and touch
 * dependencies while the rows still exist. It then rewrites stubs, deletes the documents, deletes
 * the collected children through sqlDeleteByIds, touches the dependencies and finally runs the
 * postDelete hook.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.IdList;
import com.pelmerio.jsonstore.impl.IdListImpl;
import com.pelmerio.jsonstore.impl._Utils;
import com.pelmerio.jsonstore.meta._Store;
import com.pelmerio.jsonstore.replication.impl._DocumentData;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.rdbc.SqlResultSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Static entry points; every one of them runs its delete through _sqlDocumentDelete.
 */
public class _SqlDocumentDelete {
	/**
	 * Option bits 1 and 2; when both are clear, execDelete writes new stub rows for the deleted
	 * documents.
	 */
	private static final int DELETE_MASK = 3;
	
	/**
	 * Returns the summed delete counts of all chunks, or 0 for a null or empty list; each chunk
	 * runs in its own call to _sqlDocumentDelete, so in its own transaction.
	 */
	public static int sqlDeleteByIds(final DatabaseImpl database, IdList ids, int options) throws JsonException {
		if(ids!=null && ids.size()>0) {
			// Delete in chunks to avoid issues
			int count = 0;
			// Ids are inlined as SQL literals, so the chunk size bounds the length of each IN
			// list.
			final int CHUNK_SIZE = 256;
			for(int i=0; i<ids.size(); i+=CHUNK_SIZE) {
				// The second argument is the chunk length, not an end index: for 600 ids the calls
				// are (0,256), (256,256) and (512,88).
				final IdList subList = ids.subList(i, Math.min(i+CHUNK_SIZE,ids.size())-i);
				count += _sqlDocumentDelete(database,new DeleteHelper() {
					// Renders the ids as a literal list such as "(4,9,12)"; a single-id list gives
					// "(4)".
					private String inList(IdList list) {
						StringBuilder b = new StringBuilder(128);
						b.append("(");
						for(int i=0; i<list.size(); i++) {
							if(i>0) b.append(',');
							b.append(Integer.toString(list.get(i)));
						}
						b.append(')');
						return b.toString();
					}
					// Both forms bind only the instance id, because the ids are inlined; the stub
					// form matches stubs on the concatenated STOREID and UNID of the listed
					// documents.
					@Override
					String getCond(boolean stub, String tbAlias) throws JsonException {
						if(stub) {
							String tbName = SqlUtils.sqlTableName(database,"DOC");
							return tbAlias+"INSTID=? AND "+tbAlias+"STOREID||'!!'||"+tbAlias+"UNID"+
									" IN (SELECT STOREID||'!!'||UNID FROM "+tbName+" WHERE DOCID IN "+inList(subList)+")";  
						} else {
							return tbAlias+"INSTID=? AND "+tbAlias+"DOCID IN "+inList(subList);						
						}
					}
					@Override
					void addParamValues(List<Object> params) throws JsonException {
						params.add(database.getInstanceId());
					}
					@Override
					boolean hasTouchDependencies() throws JsonException {
						return database.getDatabaseDef().hasTouchDependencies();
					}
				},null,options);
			}
			return count;
		}
		return 0;
	}
	/**
	 * Both condition forms have two placeholders, instance id then document id, matching
	 * addParamValues.
	 */
	public static int sqlDeleteById(final DatabaseImpl database, final int id, int options) throws JsonException {
		return _sqlDocumentDelete(database,new DeleteHelper() {
			@Override
			String getCond(boolean stub, String tbAlias) throws JsonException {
				if(stub) {
					String tbName = SqlUtils.sqlTableName(database,"DOC");
					return tbAlias+"INSTID=? AND "+tbAlias+"STOREID||'!!'||"+tbAlias+"UNID"+
							" IN (SELECT STOREID||'!!'||UNID FROM "+tbName+" WHERE DOCID=?)";  
				} else {
					return tbAlias+"INSTID=? AND "+tbAlias+"DOCID=?";						
				}
			}
			@Override
			void addParamValues(List<Object> params) throws JsonException {
				params.add(database.getInstanceId());
				params.add(id);
			}
			@Override
			boolean hasTouchDependencies() throws JsonException {
				return database.getDatabaseDef().hasTouchDependencies();
			}
		},null,options);
	}
	/**
	 * Uses the same store-scoped condition for stubs and documents, and reports the store id so
	 * security filters apply to that store.
	 */
	public static int sqlDeleteByUnid(final StoreImpl store, final String unid, int options) throws JsonException {
		return _sqlDocumentDelete(store.getDatabase(),new DeleteHelper() {
			@Override
			String getCond(boolean stub, String tbAlias) throws JsonException {
				return tbAlias+"INSTID=? AND "+tbAlias+"STOREID=? AND "+tbAlias+"UNID=?";  
			}
			@Override
			void addParamValues(List<Object> params) throws JsonException {
				params.add(store.getInstanceId());
				params.add(store.getId());
				params.add(unid);
			}
			@Override
			boolean hasTouchDependencies() throws JsonException {
				return store.getStoreDef().hasTouchDependencies();
			}
			@Override
			String getStoreId() throws JsonException {
				return store.getId();
			}
		},null,options);
	}
	/**
	 * Shortcut that takes the store and unid from the document.
	 */
	public static int sqlDeleteDocumentData(DocumentImpl doc,_DocumentData data,int options) throws JsonException {
		return sqlDeleteDocumentData(doc.getStore(),doc.getUnid(),data,options);
	}
	/**
	 * Passes data on to execDelete, so the stub written is built from its replica id, sequence,
	 * update id, modification date and changes rather than derived from the document row.
	 */
	public static int sqlDeleteDocumentData(final StoreImpl store, final String unid, final _DocumentData data, int options) throws JsonException {
		// Local stores are skipped entirely and report 0 deleted.
		if(!store.isLocalStore()) {
			return _sqlDocumentDelete(store.getDatabase(),new DeleteHelper() {
				@Override
				public String getCond(boolean stub, String tbAlias)	throws JsonException {
					return tbAlias+"INSTID=? AND "+tbAlias+"STOREID=? AND "+tbAlias+"UNID=?";  
				}
				@Override
				void addParamValues(List<Object> params) throws JsonException {
					params.add(store.getInstanceId());
					params.add(store.getId());
					params.add(unid);
				}
				@Override
				boolean hasTouchDependencies() throws JsonException {
					return store.getStoreDef().hasTouchDependencies();
				}
				@Override
				String getStoreId() throws JsonException {
					return store.getId();
				}
			}, data, options);
		}
		return 0;
	}
	/**
	 * A positive before limits the delete to documents whose MDATE is older than it; zero or less
	 * removes the whole store.
	 */
	static int sqlDeleteStore(final StoreImpl store, int options, final long before) throws JsonException {
		return _sqlDocumentDelete(store.getDatabase(),new DeleteHelper() {
			@Override
			public String getCond(boolean stub, String tbAlias) throws JsonException {
				// The MDATE placeholder is added only in this branch, mirroring the extra value in
				// addParamValues.
				if(before>0) {
					return tbAlias+"INSTID=? AND "+tbAlias+"STOREID=? AND "+tbAlias+"MDATE<?";  
				} else {
					return tbAlias+"INSTID=? AND "+tbAlias+"STOREID=?";  
				}
			}
			@Override
			void addParamValues(List<Object> params) throws JsonException {
				params.add(store.getInstanceId());
				params.add(store.getId());
				if(before>0) {
					params.add(before);
				}
			}
			@Override
			boolean hasTouchDependencies() throws JsonException {
				return store.getStoreDef().hasTouchDependencies();
			}
			@Override
			String getStoreId() throws JsonException {
				return store.getId();
			}
		},null,options);
	}
	/**
	 * Binds the store name itself as the STOREID value.
	 */
	static int sqlDeleteStoreByName(final DatabaseImpl database, final String storeName, int options) throws JsonException {
		return _sqlDocumentDelete(database,new DeleteHelper() {
			@Override
			public String getCond(boolean stub, String tbAlias) throws JsonException {
				return tbAlias+"INSTID=? AND "+tbAlias+"STOREID=?";  
			}
			@Override
			void addParamValues(List<Object> params) throws JsonException {
				params.add(database.getInstanceId());
				params.add(storeName);
			}
			@Override
			boolean hasTouchDependencies() throws JsonException {
				// An undefined store name yields no touch dependencies, so no dependency query
				// runs.
				_Store _store = database.getDatabaseDef().getStore(storeName);
				return _store!=null ? _store.hasTouchDependencies() : false;
			}
			@Override
			String getStoreId() throws JsonException {
				return storeName;
			}
		},null,options);
	}
	/**
	 * Deletes the store documents that have an IDX row for this index, optionally only those older
	 * than before.
	 */
	static int sqlDeleteIndex(final IndexImpl index, int options, final long before) throws JsonException {
		return _sqlDocumentDelete(index.getDatabase(),new DeleteHelper() {
			@Override
			public String getCond(boolean stub, String tbAlias) throws JsonException {
				String cond;
				// The stub form identifies documents by UNID through a DOC and IDX join, because
				// the stub table is matched on UNID; the document form correlates IDX directly
				// with DOCID.
				if(stub) {
					cond = tbAlias+"INSTID=? AND "+tbAlias+"STOREID=?"+
							" AND "+tbAlias+"UNID IN (SELECT DOC.UNID FROM "+SqlUtils.sqlTableName(index.getDatabase(),"DOC")+" DOC,"+SqlUtils.sqlTableName(index.getDatabase(),"IDX")+" IDX WHERE IDX.DOCID=DOC.DOCID AND IDX.IDXID=?)";
				} else {
					cond = tbAlias+"INSTID=? AND "+tbAlias+"STOREID=?"+
							" AND EXISTS (SELECT * FROM "+SqlUtils.sqlTableName(index.getDatabase(),"IDX")+" I WHERE I.DOCID="+tbAlias+"DOCID AND I.IDXID=?)";
				}
				// Placeholder order is instance, store, index, then the optional date, as
				// addParamValues binds them.
				if(before>0) {
					cond += " AND "+tbAlias+"MDATE<?";  
				}
				return cond;
			}
			@Override
			void addParamValues(List<Object> params) throws JsonException {
				params.add(index.store.getInstanceId());
				params.add(index.store.getId());
				params.add(index.getId());
				if(before>0) {
					params.add(before);
				}
			}
			@Override
			boolean hasTouchDependencies() throws JsonException {
				return index.getStore().getStoreDef().hasTouchDependencies();
			}
			@Override
			String getStoreId() throws JsonException {
				return index.getStore()!=null ? index.getStore().getId() : null;
			}
		},null,options);
	}
	/**
	 * Without a positive before, every document of the instance is deleted.
	 */
	static int sqlDeleteDatabase(final DatabaseImpl database, final int options, final long before) throws JsonException {
		return _sqlDocumentDelete(database,new DeleteHelper() {
			@Override
			public String getCond(boolean stub, String tbAlias) throws JsonException {
				if(before>0) {
					return tbAlias+"INSTID=? AND "+tbAlias+"MDATE<?";
				} else {
					return tbAlias+"INSTID=?";
				}
			}
			@Override
			void addParamValues(List<Object> params) throws JsonException {
				params.add(database.getInstanceId());
				if(before>0) {
					params.add(before);
				}
			}
			@Override
			boolean hasTouchDependencies() throws JsonException {
				// A full wipe removes every row of the instance, so no surviving parent or master
				// is left to touch.
				return before>0 ? database.getDatabaseDef().hasTouchDependencies() : false;
			}
			@Override
			void postDelete() throws JsonException {
				// Replication dates are cleared only when option bit 2 is set and the whole
				// instance was wiped.
				if((options&2)!=0 && before<=0) {
					_SqlReplication.sqlDeleteAllReplicationDate(database);
				}
			}
		},null,options);
	}
	
	/**
	 * Runs execDelete inside a session transaction. Commit happens only if it returns normally;
	 * endTransaction runs in every case, including when it throws.
	 */
	static int _sqlDocumentDelete(DatabaseImpl database, DeleteHelper helper, _DocumentData data, int options) throws JsonException {
		database.getSession().startTransaction();
		try {
			int result = helper.execDelete(database,data,options);
			database.getSession().commitTransaction();
			return result;
		} finally {
			database.getSession().endTransaction();
		}
	}

	
	
	/**
	 * Subclasses must keep the placeholders of both getCond forms in the same order as the values
	 * added by addParamValues, because every query binds that one list.
	 */
	private static abstract class DeleteHelper {
		
		/**
		 * Adds to list the DOCIDs of documents whose parent, or whose sync master when syncMaster
		 * is set, is one of the rows chosen by the stub-form condition on D.
		 */
		void listChildren(DatabaseImpl database, IdListImpl list, boolean shouldCheckSecurity, boolean syncMaster) throws JsonException {
			SessionImpl session = database.getSession();
			String tbName = SqlUtils.sqlTableName(database,"DOC");
			// The document table is self-joined: D holds the documents being deleted and CC their
			// candidate children.
			String sql = "SELECT CC.DOCID FROM "+tbName+" D,"+tbName+" CC";
			// Select the documents
			sql = SqliteUtils.sqlAddCond(sql,getCond(true,"D."));
			// Add params
			List<Object> params = new ArrayList<Object>();
			addParamValues(params);
			
			// Add the children condition
			if(syncMaster) {
				// The DOCID test keeps a row from being listed as its own sync-master child.
				sql += " AND (CC.INSTID=D.INSTID)"+
						" AND (CC.SMSTOREID=D.STOREID)"+
						" AND (CC.SMUNID=D.UNID)"+
						" AND (CC.DOCID<>D.DOCID)";
			} else {
				// Parent children link through PSTOREID and PARENT rather than the sync-master
				// columns.
				sql += " AND (CC.INSTID=D.INSTID)"+
						" AND (CC.PSTOREID=D.STOREID)"+
						" AND (CC.PARENT=D.UNID)";
			}
			// Add the security filter
			if(shouldCheckSecurity) {
				// With writer security on, children the session cannot write are not listed, so
				// they are not deleted.
				String secCond = _SqlSecurity.sqlAccessCondition(database, getStoreId(),"CC", true);
				sql = SqliteUtils.sqlAddCond(sql,secCond);
			}
			// Execute the query
			SqlResultSet rs = session.getConnection().executeQuery(sql, new Object[]{params});
			try {
				while(rs.next()) {
					// Record the document id
					list.add(rs.getInt(1));
				}
			} finally {
				rs.close();
			}
		}
		
		/**
		 * Per-kind document id lists gathered before the delete; a list stays null until its first
		 * id is added.
		 */
		static class TouchList {
			/**
			 * Receive ids by the parent touch mode of the deleted document's store: parents for
			 * mode 2, allParents for mode 3, parentIndexes for mode 1.
			 */
			IdListImpl parents;
			IdListImpl allParents;
			IdListImpl parentIndexes;
			IdListImpl syncMasters;
			IdListImpl syncMasterIndexes;
		}
		/**
		 * The query selects the documents with the helper's delete condition, so the bound values
		 * are those added by addParamValues.
		 */
		void listDependencies(DatabaseImpl database, TouchList list) throws JsonException {
			SessionImpl session = database.getSession();
			String tbName = SqlUtils.sqlTableName(database,"DOC");
			// Outer joins keep deleted rows that have no parent or no sync master; column 2 is the
			// parent DOCID and column 3 the sync master DOCID.
			String sql = "SELECT D.STOREID,P.DOCID,S.DOCID FROM "+tbName+" D"+
								" LEFT OUTER JOIN "+tbName+" P ON (D.INSTID=P.INSTID) AND (D.PSTOREID=P.STOREID) AND (D.PARENT=P.UNID)"+
								" LEFT OUTER JOIN "+tbName+" S ON (D.INSTID=S.INSTID) AND (D.SMSTOREID=S.STOREID) AND (D.SMUNID=S.UNID)";
			// Select the documents
			sql = SqliteUtils.sqlAddCond(sql,getCond(false,"D."));
			// Add params
			List<Object> params = new ArrayList<Object>();
			addParamValues(params);
			// Execute the query
			SqlResultSet rs = session.getConnection().executeQuery(sql, new Object[]{params});
			try {
				while(rs.next()) {
					_Store store = database.getDatabaseDef().getStore(rs.getString(1));
					// Rows from undefined stores, or from stores with neither touch mode set, add
					// nothing.
					if(store==null || (store.getTouchParent()<=0 && store.getTouchSyncMaster()<=0)) continue;
					// Only a positive parent id is recorded, so a row without a parent is skipped.
					switch(store.getTouchParent()) {
					case 1: {
						// Add parent index
						int parentId = rs.getInt(2);
						if(parentId>0) {
							if(list.parentIndexes==null) list.parentIndexes = new IdListImpl();
							list.parentIndexes.add(parentId);
						} 
						break;
					} 
					case 2: {
						// Add parent doc
						int parentId = rs.getInt(2);
						if(parentId>0) {
							if(list.parents==null) list.parents = new IdListImpl();
							list.parents.add(parentId);
						} 
						break;
					} 
					case 3: {
						// Add parent doc
						int parentId = rs.getInt(2);
						if(parentId>0) {
							if(list.allParents==null) list.allParents = new IdListImpl();
							list.allParents.add(parentId);
						} 
						break;
					} 
					}
					
					// Modes 2 and 3 both go into syncMasters; mode 1 goes into syncMasterIndexes.
					switch(store.getTouchSyncMaster()) {
					case 1: {
						// Add sync master index
						int syncId = rs.getInt(3);
						if(syncId>0) {
							if(list.syncMasterIndexes==null) list.syncMasterIndexes = new IdListImpl();
							list.syncMasterIndexes.add(syncId);
						} 
						break;
					} 
					case 2:
					case 3: {
						// Add master doc
						int syncId = rs.getInt(3);
						if(syncId>0) {
							if(list.syncMasters==null) list.syncMasters = new IdListImpl();
							list.syncMasters.add(syncId);
						} 
						break;
					} 
					}
				}
			} finally {
				rs.close();
			}
		}
		
		/**
		 * Reloads each listed document and touches it with the given mode; a null list does
		 * nothing.
		 */
		void touchDependencies(DatabaseImpl database, IdListImpl list, int touch, boolean rec) throws JsonException {
			if(list!=null) {
				for(int i=0; i<list.size(); i++) {
					DocumentImpl doc = _SqlDocumentRead.sqlIterateDocuments(database,list.get(i),1).readOne();
					// A document that no longer reads back, for example one deleted in this same
					// call, is skipped.
					if(doc!=null) {
						doc.touch(touch, 0, rec);
					}
				}
			}
		}
		
		/**
		 * Steps run in a set order: children and dependencies are listed while the rows still
		 * exist, stubs are written before the document rows disappear, and only then are the
		 * documents deleted. Option bits: 0x100 deletes parent children, 0x200 deletes sync-master
		 * children, 4 skips touching, and DELETE_MASK suppresses new stubs.
		 */
		int execDelete(final DatabaseImpl database, final _DocumentData data, int options) throws JsonException {
			// Check access for the writer
			boolean shouldCheckWriterSecurity = database.hasDocumentWriterSecurity();

			
			// List the children
			IdListImpl toDelete = null;
			// Children must be listed now; after the delete the join on the parent rows finds
			// nothing.
			if((options & 0x100) != 0) {
				if(toDelete==null) toDelete = new IdListImpl();
				listChildren(database, toDelete, shouldCheckWriterSecurity, false);
			}
			// List the sync master children
			if((options & 0x200) != 0) {
				// Sync-master children are appended to the same list as the parent children.
				if(toDelete==null) toDelete = new IdListImpl();
				listChildren(database, toDelete, shouldCheckWriterSecurity, true);
			}
			
			
			// Process dependencies
			TouchList touchList = null;
			// Option bit 4 turns off touching even when the store defines touch modes.
			if((options & 4)==0 && hasTouchDependencies()) {
				touchList = new TouchList();
				listDependencies(database,touchList);
			}

			// Support for replication
			if(database.isReplicationEnabled()) {
				// Old stubs are removed first, so the INSERT below leaves one stub per deleted
				// document.
				String tbName = SqlUtils.sqlTableName(database,"STU");
				String sql = "DELETE FROM "+tbName;
				// Condition to identify which stubs to delete
				sql = SqliteUtils.sqlAddCond(sql, getCond(true,""));
				// Check if we have to save stub updates
				if((options & DELETE_MASK) == 0) {
					// Only consider the stubs of existing documents
					String cond = "(EXISTS (SELECT * FROM "+SqlUtils.sqlTableName(database,"DOC")+" D"+
											" WHERE (D.INSTID="+tbName+".INSTID)"+
											" AND (D.STOREID="+tbName+".STOREID)"+
											" AND (D.UNID="+tbName+".UNID)))";
					// When stubs will be rewritten, only stubs of documents still present are
					// removed.
					sql = SqliteUtils.sqlAddCond(sql,cond);
				}
				// Add params
				List<Object> params = new ArrayList<Object>();
				addParamValues(params);
				// Execute the query
				database.getSession().getConnection().executeUpdate(sql, new Object[]{params});
				
				// Prepare to save the stub updates
				if((options & DELETE_MASK)==0) {
					// Calculate the modification time
					long moddate = _Utils.nowTime();
					// Without data, one stub per matching document row is derived with SEQID plus
					// one, a new update id, the current time and an appended change marker.
					if(data==null) {
						String sql1 = "INSERT INTO "+SqlUtils.sqlTableName(database,"STU")+
								" (INSTID,STOREID,UNID,REPID,SEQID,UPDID,UDATE,MDATE,CHANGES)";
						// Add stub info
						sql1 += " SELECT INSTID,STOREID,UNID,'"+database.getReplicaId()+"',SEQID+1,"+_Utils.intAsString(_Utils.newUpdateId())+","+_Utils.intAsString(_Utils.nowTime())+","+_Utils.intAsString(moddate)+",CHANGES||'"+_Utils.newChange()+"'";
						// From the document table
						sql1+=" FROM "+SqlUtils.sqlTableName(database,"DOC")+" D";
						// Add security
						if(shouldCheckWriterSecurity) {
							String s1 = _SqlSecurity.sqlAccessCondition(database, getStoreId(), "D", true);
							sql1 = SqliteUtils.sqlAddCond(sql1,s1);
						}
						// Skip the local stores
						sql1 = SqliteUtils.sqlAddCond(sql1,SqliteUtils.condNotIn("D.STOREID", database.getDatabaseDef().getLocalStores()));
						// Add the delete conditions
						sql1 = SqliteUtils.sqlAddCond(sql1,getCond(false,""));
						// Add params
						List<Object> params1 = new ArrayList<Object>();
						addParamValues(params1);
						// Execute the query
						database.getSession().getConnection().executeUpdate(sql1, new Object[]{params1});
					} else {
						// The first three placeholders take the instance, store and unid from
						// addParamValues; the rest come from data, and UDATE is set to the current
						// time.
						String sql1 = "INSERT INTO "+SqlUtils.sqlTableName(database,"STU")+
								" (INSTID,STOREID,UNID,REPID,SEQID,UPDID,UDATE,MDATE,CHANGES)"+
								" VALUES(?,?,?,?,?,?,?,?,?)";
						// Add params
						List<Object> params1 = new ArrayList<Object>();
						addParamValues(params1);
						params1.add(data.replicaId);
						params1.add(data.seqId);
						params1.add(data.updateId);
						params1.add(_Utils.nowTime());
						params1.add(data.mdate);
						params1.add(data.changes);
						// Execute the query
						database.getSession().getConnection().executeUpdate(sql1, new Object[]{params1});
					}
				}
			}
	
			// Then execute the delete
			String tbName = SqlUtils.sqlTableName(database,"DOC");
			// The document rows are deleted only after the stubs above have been built from them.
			String sql = "DELETE FROM "+tbName;
			// Add the condition
			sql = SqliteUtils.sqlAddCond(sql, getCond(false,""));
			// Verify security
			if(shouldCheckWriterSecurity) {
				// Here the table name serves as the alias, so the security condition refers to the
				// rows being deleted.
				String secCond = _SqlSecurity.sqlAccessCondition(database, getStoreId(),tbName, true);
				sql = SqliteUtils.sqlAddCond(sql, secCond);
			}
			// Add params
			List<Object> params = new ArrayList<Object>();
			addParamValues(params);
			// Execute the query
			int deleted = database.getSession().getConnection().executeUpdate(sql, new Object[]{params});
			
			// Children are deleted by id in chunks. Clearing 0x200 stops sync-master children from
			// being listed again, while 0x100 and the DELETE_MASK bits carry over.
			if(toDelete!=null && toDelete.size()>0) {
				// Let's wipe out the children too without touching the mask flags
				options&=~0x200;
				deleted+=sqlDeleteByIds(database,toDelete,options);
			}
			
			// Touch the dependencies
			if(touchList!=null) {
				// Parents are touched recursively; sync masters are touched without recursion.
				touchDependencies(database,touchList.parents,2,true);
				touchDependencies(database,touchList.allParents,3,true);
				touchDependencies(database,touchList.parentIndexes,1,true);
				touchDependencies(database,touchList.syncMasters,2,false);
				touchDependencies(database,touchList.syncMasterIndexes,1,false);
			}
			
			// Runs last, after the deletes and touches.
			postDelete();
			
			// Done
			return deleted;
		}
		
		/**
		 * Decides whether execDelete queries touch dependencies at all.
		 */
		abstract boolean hasTouchDependencies() throws JsonException;
		/**
		 * stub selects the form used against the stub table or as the identifying condition in
		 * listChildren; tbAlias is a column prefix such as "D." or "".
		 */
		abstract String getCond(boolean stub, String tbAlias) throws JsonException;
		/**
		 * Must append values in the order of the placeholders produced by getCond.
		 */
		abstract void addParamValues(List<Object> params) throws JsonException;
		
		// May be overridden
		void postDelete() throws JsonException {}
		
		/**
		 * Store id passed to the security condition; null by default.
		 */
		String getStoreId() throws JsonException {
			return null;
		}
	};
}
