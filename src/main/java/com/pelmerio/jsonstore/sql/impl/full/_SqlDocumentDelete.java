/*
 * Deletes JSON-store documents from the SQL tables at several scopes: a list of ids, one id, one
 * UNID in a store, a whole store, the documents in one index, or a whole database instance. Each
 * entry point builds an anonymous DeleteHelper that supplies the WHERE conditions and the matching
 * '?' values, then hands it to _sqlDocumentDelete, which runs DeleteHelper.execDelete inside a
 * session transaction. execDelete first lists children and sync slaves and collects the parents
 * and sync masters to touch, all while the target rows still exist. It then rewrites deletion
 * stubs when replication is on, deletes the document rows, and recursively deletes the collected
 * children. Last, it touches the collected dependencies and runs the postDelete hook.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Base;
import com.pelmerio.jsonstore.IdList;
import com.pelmerio.jsonstore.impl.IdListImpl;
import com.pelmerio.jsonstore.impl._Utils;
import com.pelmerio.jsonstore.meta._Store;
import com.pelmerio.jsonstore.replication.impl._DocumentData;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.sql.drivers.DBDriver;
import com.pelmerio.sql.sqlbuilder.QBCond;
import com.pelmerio.sql.sqlbuilder.QBJoin;
import com.pelmerio.sql.sqlbuilder.QBTable;
import com.pelmerio.sql.sqlbuilder.SQLDelete;
import com.pelmerio.sql.sqlbuilder.SQLInsert;
import com.pelmerio.sql.sqlbuilder.SQLSelect;
import com.pelmerio.sql.sqlbuilder.SQLStatementCondition;

import java.util.ArrayList;
import java.util.List;

public class _SqlDocumentDelete {

    /**
     * Two-bit mask tested against options in execDelete. With both bits clear, only the stubs of
     * still-existing documents are removed and fresh deletion stubs are written. With either bit
     * set, every matching stub is removed and no new stub is created.
     */
    private static final int DELETE_MASK = 3;

    /**
     * Returns 0 for a null or empty list. Otherwise it deletes in chunks of 256 and sums the
     * per-chunk counts. Example: 600 ids give chunks starting at 0, 256 and 512, with sizes 256,
     * 256 and 88.
     */
    public static int sqlDeleteByIds( final DatabaseImpl database, IdList ids, int options ) throws JsonException {
        if( ids!=null && ids.size()>0 ) {
            int count = 0;
            int CHUNK_SIZE = 256;
            for( int i=0; i<ids.size(); i+=CHUNK_SIZE ) {
                // The second argument is computed as a count, not an end index: for i=512 and size
                // 600 it is min(768,600)-512 = 88.
                IdList subList = ids.subList(i, Math.min(i+CHUNK_SIZE, ids.size())-i);
                // Each chunk goes through _sqlDocumentDelete separately, so each chunk starts and
                // commits its own session transaction.
                count += _sqlDocumentDelete( database, new DeleteHelper() {
                    DBDriver driver = database.getSession().getSqlContext().getDbDriver();
                    // Stub rows are matched on STOREID and UNID rather than DOCID, so the chunk's
                    // ids are mapped through the document table. The subquery yields
                    // STOREID+'!!'+UNID for the matching DOCIDs, and the stub row's own
                    // concatenation must be in that set; for example, store "s1" and unid "u9"
                    // both give "s1!!u9".
                    void addCondition( SQLStatementCondition stat, QBTable table, boolean stub ) throws JsonException {
                        if(stub) {
                            // The alias prefix qualifies the concatenated column names when the
                            // statement's table has an alias. An empty alias leaves bare column
                            // names.
                            String tbAlias = StringUtil.isEmpty(table.getAlias()) ? "" : (table.getAlias()+"."); //$NON-NLS-1$ //$NON-NLS-2$
                            SQLSelect stcond = new SQLSelect(SqlUtils.getDocumentTableName(database));
                            stcond.addFormula(driver.sqlConcat(new String[]{"STOREID","'!!'","UNID"})); // $NON-NLS-1$ // $NON-NLS-2$ $NON-NLS-3$
                            // The ids are placed in the SQL as an IN list, not as placeholders. So
                            // both branches carry exactly one '?' (INSTID), matching the single
                            // value added by addParamValues.
                            stcond.addCond(new QBCond.In(stcond.getTable().getField("DOCID"),subList)); // $NON-NLS-1$
                            stat.addCond(new QBCond.Eq(table.getField("INSTID"),'?')); // $NON-NLS-1$
                            stat.addCond(new QBCond.In(driver.sqlConcat(new String[]{(tbAlias+"STOREID"),"'!!'",(tbAlias+"UNID")}),stcond)); // $NON-NLS-1$ // $NON-NLS-2$ $NON-NLS-3$
                        }else{
                            stat.addCond(new QBCond.Eq(table.getField("INSTID"),'?')); // $NON-NLS-1$
                            stat.addCond(new QBCond.In(table.getField("DOCID"),subList)); // $NON-NLS-1$
                        }
                    }
                    void addParamValues( List<Object> params ) throws JsonException {
                        params.add( database.getInstanceId() );
                    }
                    boolean hasTouchDependencies() throws JsonException {
                        return database.getDatabaseDef().hasTouchDependencies();
                    }
                }, null, options );
            }
            return count;
        }
        return 0;
    }

    /**
     * Single-id form of the chunk helper above. Here the DOCID is bound as a parameter instead of
     * being listed inline, so both branches need two values.
     */
    public static int sqlDeleteById( final DatabaseImpl database, final int id, int options ) throws JsonException {
        return _sqlDocumentDelete( database, new DeleteHelper() {
            DBDriver driver = database.getSession().getSqlContext().getDbDriver();
            void addCondition( SQLStatementCondition stat, QBTable table, boolean stub ) throws JsonException {
                if(stub) {
                    String tbAlias = StringUtil.isEmpty(table.getAlias()) ? "" : (table.getAlias()+"."); //$NON-NLS-1$ //$NON-NLS-2$
                    SQLSelect stcond = new SQLSelect(SqlUtils.getDocumentTableName(database));
                    stcond.addFormula(driver.sqlConcat(new String[]{"STOREID","'!!'","UNID"})); // $NON-NLS-1$ // $NON-NLS-2$ $NON-NLS-3$
                    // The DOCID placeholder sits inside the subquery, which is attached after the
                    // outer INSTID condition; addParamValues supplies the instance id first, then
                    // the id.
                    stcond.addCond(new QBCond.Eq(stcond.getTable().getField("DOCID"),'?')); // $NON-NLS-1$
                    stat.addCond(new QBCond.Eq(table.getField("INSTID"),'?')); // $NON-NLS-1$
                    stat.addCond(new QBCond.In(driver.sqlConcat(new String[]{(tbAlias+"STOREID"),"'!!'",(tbAlias+"UNID")}),stcond)); // $NON-NLS-1$ // $NON-NLS-2$ $NON-NLS-3$
                }else{
                    stat.addCond(new QBCond.Eq(table.getField("INSTID"),'?')); // $NON-NLS-1$
                    stat.addCond(new QBCond.Eq(table.getField("DOCID"),'?')); // $NON-NLS-1$
                }
            }
            void addParamValues( List<Object> params ) throws JsonException {
                params.add( database.getInstanceId() );
                params.add( id );
            }
            boolean hasTouchDependencies() throws JsonException {
                return database.getDatabaseDef().hasTouchDependencies();
            }
        }, null, options );
    }

    /**
     * Deletes one document identified by store and UNID. The stub flag is ignored because the same
     * three columns serve both the stub table and the document table.
     */
    public static int sqlDeleteByUnid( final StoreImpl store, final String unid, int options ) throws JsonException {
        return _sqlDocumentDelete( store.getDatabase(), new DeleteHelper() {
            void addCondition( SQLStatementCondition stat, QBTable table, boolean stub ) {
                stat.addCond(new QBCond.Eq(table.getField("INSTID"),'?')); // $NON-NLS-1$
                stat.addCond(new QBCond.Eq(table.getField("STOREID"),'?')); // $NON-NLS-1$
                stat.addCond(new QBCond.Eq(table.getField("UNID"),'?')); // $NON-NLS-1$
            }
            void addParamValues( List<Object> params ) throws JsonException {
                params.add( store.getInstanceId() );
                // The STOREID value comes from the store definition's id. getStoreId below returns
                // store.getId() instead, for the security condition.
                params.add( store._store.getId() );
                params.add( unid );
            }
            boolean hasTouchDependencies() throws JsonException {
                return store.getStoreDef().hasTouchDependencies();
            }
            String getStoreId() throws JsonException {
                return store.getId();
            }
        }, null, options );
    }

    /**
     * Convenience form that takes the store and UNID from the document.
     */
    public static int sqlDeleteDocumentData( DocumentImpl doc, _DocumentData data, int options ) throws JsonException {
        return sqlDeleteDocumentData( doc.getStore(), doc.getUnid(), data, options );
    }

    /**
     * Passes data through so the deletion stub is written from the supplied replication values
     * instead of being derived from the document row. For a local store it returns 0 and deletes
     * nothing.
     */
    public static int sqlDeleteDocumentData( final StoreImpl store, final String unid, _DocumentData data, int options ) throws JsonException {
        if( !store.isLocalStore() ) {
            return _sqlDocumentDelete( store.getDatabase(), new DeleteHelper() {
                void addCondition( SQLStatementCondition stat, QBTable table, boolean stub ) {
                    stat.addCond(new QBCond.Eq(table.getField("INSTID"),'?')); // $NON-NLS-1$
                    stat.addCond(new QBCond.Eq(table.getField("STOREID"),'?')); // $NON-NLS-1$
                    stat.addCond(new QBCond.Eq(table.getField("UNID"),'?')); // $NON-NLS-1$
                }
                void addParamValues( List<Object> params ) throws JsonException {
                    params.add( store.getInstanceId() );
                    params.add( store._store.getId() );
                    params.add( unid );
                }
                boolean hasTouchDependencies() throws JsonException {
                    return store.getStoreDef().hasTouchDependencies();
                }
                String getStoreId() throws JsonException {
                    return store.getId();
                }
            }, data, options );
        }
        return 0;
    }

    /**
     * Deletes every document of one store. When before is positive, only documents with MDATE
     * strictly below it are deleted; zero or negative means no date limit.
     */
    static int sqlDeleteStore( final StoreImpl store, int options, final long before ) throws JsonException {
        return _sqlDocumentDelete( store.getDatabase(), new DeleteHelper() {
            void addCondition( SQLStatementCondition stat, QBTable table, boolean stub ) {
                stat.addCond(new QBCond.Eq(table.getField("INSTID"),'?')); // $NON-NLS-1$
                stat.addCond(new QBCond.Eq(table.getField("STOREID"),'?')); // $NON-NLS-1$
                // The same before>0 test guards both the condition and the extra parameter, so the
                // placeholder count stays equal: two values without a limit, three with one.
                if( before>0 ) {
                    stat.addCond(new QBCond.Lt(table.getField("MDATE"),'?')); // $NON-NLS-1$
                }
            }
            void addParamValues( List<Object> params ) throws JsonException {
                params.add( store.getInstanceId() );
                params.add( store._store.getId() );
                if( before>0 ) {
                    params.add( before );
                }
            }
            boolean hasTouchDependencies() throws JsonException {
                return store.getStoreDef().hasTouchDependencies();
            }
            String getStoreId() throws JsonException {
                return store.getId();
            }
        }, null, options );
    }

    /**
     * storeName is bound directly as the STOREID value and also serves as the id for security
     * checks. Touch handling falls back to false when the database definition has no store of that
     * name.
     */
    static int sqlDeleteStoreByName( final DatabaseImpl database, final String storeName, int options ) throws JsonException {
        return _sqlDocumentDelete( database, new DeleteHelper() {
            void addCondition( SQLStatementCondition stat, QBTable table, boolean stub ) {
                stat.addCond(new QBCond.Eq(table.getField("INSTID"),'?')); // $NON-NLS-1$
                stat.addCond(new QBCond.Eq(table.getField("STOREID"),'?')); // $NON-NLS-1$
            }
            void addParamValues( List<Object> params ) throws JsonException {
                params.add( database.getInstanceId() );
                params.add( storeName );
            }
            boolean hasTouchDependencies() throws JsonException {
                _Store _store = database.getDatabaseDef().getStore(storeName);
                if( _store != null ) {
                    return _store.hasTouchDependencies();
                }
                return false;
            }
            String getStoreId() throws JsonException {
                return storeName;
            }
        }, null, options );
    }

    /**
     * Deletes the store's documents that have a row for this index id in the index table,
     * optionally limited by MDATE < before. Values are bound in the order instance id, store id,
     * index id, then before.
     */
    static int sqlDeleteIndex( final IndexImpl index, int options, final long before ) throws JsonException {
        return _sqlDocumentDelete( index.getDatabase(), new DeleteHelper() {
            void addCondition( SQLStatementCondition stat, QBTable table, boolean stub ) throws JsonException {
                stat.addCond(new QBCond.Eq(table.getField("INSTID"),'?')); // $NON-NLS-1$
                stat.addCond(new QBCond.Eq(table.getField("STOREID"),'?')); // $NON-NLS-1$
                // Stub rows have no DOCID, so their UNIDs are selected by joining the document
                // table to the index table on DOCID and filtering on IDXID.
                if(stub) {
                    SQLSelect select = new SQLSelect(SqlUtils.getDocumentTableName(index.getDatabase()),"DOC"); //$NON-NLS-1$
                    QBTable itb = select.addTable(SqlUtils.getIndexTableName(index.getDatabase()), "IDX"); //$NON-NLS-1$
                    select.addField(select.getFirstTable().getField("UNID")); //$NON-NLS-1$
                    select.addJoin(itb, QBJoin.Type.INNER, select.getFirstTable().getField("DOCID"), itb.getField("DOCID")); //$NON-NLS-1$ //$NON-NLS-2$
                    select.addCond( new QBCond.Eq(itb.getField("IDXID"),'?') ); //$NON-NLS-1$
                    QBCond c = new QBCond.In( table.getField("UNID"), select );
                    stat.addCond(c);
                }else{
                    // For document rows, a correlated EXISTS subquery checks for an index row with
                    // the same DOCID and the bound IDXID.
                    SQLSelect select = new SQLSelect(SqlUtils.getIndexTableName(index.getDatabase()),"I"); // $NON-NLS-1$
                    select.addCond(new QBCond.Eq(select.getTable().getField("DOCID"),table.getField("DOCID"))); // $NON-NLS-1$ // $NON-NLS-2$
                    select.addCond(new QBCond.Eq(select.getTable().getField("IDXID"),'?')); // $NON-NLS-1$
                    QBCond c = new QBCond.Exists(select);
                    stat.addCond(c);
                }
                if( before>0 ) {
                    stat.addCond(new QBCond.Lt(table.getField("MDATE"),'?')); // $NON-NLS-1$
                }
            }
            void addParamValues( List<Object> params ) throws JsonException {
                params.add( index.store.getInstanceId() );
                params.add( index.store.getId() );
                params.add( index.getId() );
                if( before>0 ) {
                    params.add( before );
                }
            }
            boolean hasTouchDependencies() throws JsonException {
                return index.getStore().getStoreDef().hasTouchDependencies();
            }
            String getStoreId() throws JsonException {
                // Returns null when the index has no store, which is then passed on to the
                // security condition.
                return index.getStore() != null ? index.getStore().getId() : null;
            }
        }, null, options );
    }

    /**
     * Deletes every document of the database instance, optionally only those with MDATE < before.
     */
    static int sqlDeleteDatabase( final DatabaseImpl database, int options, final long before ) throws JsonException {
        return _sqlDocumentDelete( database, new DeleteHelper() {
            void addCondition( SQLStatementCondition stat, QBTable table, boolean stub ) {
                stat.addCond(new QBCond.Eq(table.getField("INSTID"),'?')); // $NON-NLS-1$
                if( before>0 ) {
                    stat.addCond(new QBCond.Lt(table.getField("MDATE"),'?')); // $NON-NLS-1$
                }
            }
            void addParamValues( List<Object> params ) throws JsonException {
                params.add( database.getInstanceId() );
                if( before>0 ) {
                    params.add( before );
                }
            }
            boolean hasTouchDependencies() throws JsonException {
                // With no date limit every document of the instance is deleted, so no parent or
                // sync master survives to be touched.
                if( before>0 ) {
                    return database.getDatabaseDef().hasTouchDependencies();
                }
                return false;
            }
            // Runs inside the same transaction, after the document rows and children are deleted.
            void postDelete() throws JsonException {
                // DELETE_ERASE together with no date limit also clears every replication date.
                if( (options&Base.DELETE_ERASE) != 0 ) {
                    // Without a date limit, also delete the replication dates
                    if( before<=0 ) {
                        _SqlReplication.sqlDeleteAllReplicationDate(database);
                    }
                }
            }
        }, null, options );
    }


    /**
     * Starts a transaction, runs the helper, and commits. If execDelete throws, the commit is
     * skipped, but endTransaction still runs in the finally block.
     */
    static int _sqlDocumentDelete( DatabaseImpl database, DeleteHelper helper, _DocumentData data, int options ) throws JsonException {
        database.getSession().startTransaction();
        try {
            int result = helper.execDelete( database, data, options );
    		database.getSession().commitTransaction();
            return result;
        }finally{
            database.getSession().endTransaction();
        }
    }

    
    /**
     * Template for one delete request. Subclasses must add, in addCondition and addParamValues,
     * the same number of '?' placeholders in the same order. Both methods are called several times
     * per delete, against different tables and aliases (children select, dependency select, stub
     * delete, stub insert, document delete), so they must not depend on the alias or keep state
     * between calls.
     */
    private static abstract class DeleteHelper {
        
        /**
         * Appends to list the DOCIDs of documents that depend on the rows matched by the helper.
         * Rows in CC point to D either through PSTOREID/PARENT (children) or, when syncMaster is
         * set, through SMSTOREID/SMUNID (sync slaves). Only the helper's values are bound, because
         * the join conditions compare columns and have no placeholders.
         */
        void listChildren( DatabaseImpl database, IdListImpl list, boolean shouldCheckSecurity, boolean syncMaster ) throws JsonException {
            SessionImpl session = database.getSession();
            SQLSelect select = new SQLSelect();
            QBTable mainTb = select.addTable(SqlUtils.getDocumentTableName(database), "D"); //$NON-NLS-1$
            addCondition( select, mainTb, false );
            List<Object> params = new ArrayList<Object>();
            addParamValues( params );
            // The two tables sit in the FROM list without an explicit join; the equality
            // conditions below link CC to D within the same instance.
            QBTable tb = select.addTable(SqlUtils.getDocumentTableName(database), "CC");  //$NON-NLS-1$
            select.addField( tb.getField("DOCID") );
            select.addCond(new QBCond.Eq(tb.getField("INSTID"),mainTb.getField("INSTID"))); // $NON-NLS-1$  // $NON-NLS-2$
            if( syncMaster ) {
                select.addCond(new QBCond.Eq(tb.getField("SMSTOREID"),mainTb.getField("STOREID"))); // $NON-NLS-1$  // $NON-NLS-2$
                select.addCond(new QBCond.Eq(tb.getField("SMUNID"),mainTb.getField("UNID"))); // $NON-NLS-1$  // $NON-NLS-2$
                // A document can name itself as sync master, so its own DOCID is excluded and it
                // is not listed twice.
                select.addCond(new QBCond.Ne(tb.getField("DOCID"),mainTb.getField("DOCID"))); // $NON-NLS-1$  // $NON-NLS-2$
            }else{
                select.addCond(new QBCond.Eq(tb.getField("PSTOREID"),mainTb.getField("STOREID"))); // $NON-NLS-1$  // $NON-NLS-2$
                select.addCond(new QBCond.Eq(tb.getField("PARENT"),mainTb.getField("UNID"))); // $NON-NLS-1$  // $NON-NLS-2$
            }
            // The access condition is built on D, the documents being deleted, not on the listed
            // children.
            if( shouldCheckSecurity ) {
                QBCond secCond = _SqlSecurity.sqlAccessCondition( database, getStoreId(), mainTb, true );
                select.addCond( secCond );
            }
            String sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
            SqlResultSet rs = session.getConnection().executeQuery( sql, new Object[]{params});
            try {
                while( rs.next() ) {
                    list.add( rs.getInt(1) );
                }
            }finally{
                rs.close();
            }
        }
        
        /**
         * DOCIDs to touch after the delete, grouped by touch kind. Each list stays null until its
         * first id is added, and touchDependencies skips null lists.
         */
        static class TouchList {
            IdListImpl parents;
            IdListImpl allParents;
            IdListImpl parentIndexes;
            IdListImpl syncMasters;
            IdListImpl syncMasterIndexes;
        }
        /**
         * For each row matched by the helper, this reads the row's STOREID (column 1), its
         * parent's DOCID (column 2) and its sync master's DOCID (column 3). The left outer joins
         * keep rows that have no parent or no sync master. The row's store definition decides
         * which list, if any, receives each id.
         */
        void listDependencies( DatabaseImpl database, TouchList list ) throws JsonException {
            SessionImpl session = database.getSession();
            SQLSelect select = new SQLSelect(SqlUtils.getDocumentTableName(database),"D"); //$NON-NLS-1$
            QBTable mainTable = select.getTable();
            select.addField( "STOREID" ); // $NON-NLS-1$
            QBTable parentTable = select.createTable(SqlUtils.getDocumentTableName(database),"P"); // $NON-NLS-1$
            select.addJoin(parentTable,QBJoin.Type.LEFTOUTER,mainTable.getFields("INSTID","PSTOREID","PARENT"),parentTable.getFields("INSTID","STOREID","UNID")     ); // $NON-NLS-1$ // $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$
            QBTable syncTable = select.createTable(SqlUtils.getDocumentTableName(database),"S"); // $NON-NLS-1$
            select.addJoin(syncTable,QBJoin.Type.LEFTOUTER,mainTable.getFields("INSTID","SMSTOREID","SMUNID"),syncTable.getFields("INSTID","STOREID","UNID")); // $NON-NLS-1$ // $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$
            select.addField( parentTable.getField("DOCID") ); // $NON-NLS-1$
            select.addField( syncTable.getField("DOCID") ); // $NON-NLS-1$
            addCondition( select, mainTable, false );
            String sql = _SqlUtils.generateSelect( session.getSqlContext(), select );
            List<Object> params = new ArrayList<Object>();
            addParamValues( params );
            SqlResultSet rs = session.getConnection().executeQuery( sql, new Object[]{params} );
            try {
                while( rs.next() ) {
                    String storeId = rs.getString(1);
                    _Store store = database.getDatabaseDef().getStore(storeId);
                    // Rows whose store is not defined, or whose store touches neither parent nor
                    // sync master, are skipped.
                    if( store!=null && (store.getTouchParent()>_Store.TOUCH_NONE || store.getTouchSyncMaster()>_Store.TOUCH_NONE) ) {
                        switch(store.getTouchParent()) {
                            case _Store.TOUCH_INDEXES: {
                                int parentId = rs.getInt(2);
                                // Only positive ids are recorded, which skips rows where the outer
                                // join found no parent.
                                if( parentId>0 ) {
                                    if( list.parentIndexes==null ) {
                                        list.parentIndexes = new IdListImpl();
                                    }
                                    list.parentIndexes.add(parentId);
                                }
                            } break;
                            case _Store.TOUCH_DOCUMENT: {
                                int parentId = rs.getInt(2);
                                if( parentId>0 ) {
                                    if( list.parents==null ) {
                                        list.parents = new IdListImpl();
                                    }
                                    list.parents.add(parentId);
                                }
                            } break;
                            case _Store.TOUCH_ALL: {
                                int parentId = rs.getInt(2);
                                if( parentId>0 ) {
                                    if( list.allParents==null ) {
                                        list.allParents = new IdListImpl();
                                    }
                                    list.allParents.add(parentId);
                                }
                            } break;
                        }
                        switch(store.getTouchSyncMaster()) {
                            case _Store.TOUCH_INDEXES: {
                                int syncId = rs.getInt(3);
                                if( syncId>0 ) {
                                    if( list.syncMasterIndexes==null ) {
                                        list.syncMasterIndexes = new IdListImpl();
                                    }
                                    list.syncMasterIndexes.add(syncId);
                                }
                            } break;
                            // TOUCH_DOCUMENT and TOUCH_ALL share one bucket for sync masters, and
                            // that bucket is later touched with TOUCH_DOCUMENT. Only parents
                            // distinguish TOUCH_ALL.
                            case _Store.TOUCH_DOCUMENT:
                            case _Store.TOUCH_ALL: {
                                int syncId = rs.getInt(3);
                                if( syncId>0 ) {
                                    if( list.syncMasters==null ) {
                                        list.syncMasters = new IdListImpl();
                                    }
                                    list.syncMasters.add(syncId);
                                }
                            } break;
                        }
                    }
                }
            }finally{
                rs.close();
            }
        }
        
        /**
         * Reads each id without setting read marks and calls touch with the given kind and
         * recursion flag. Ids whose document is not found are skipped, and a null list does
         * nothing.
         */
        void touchDependencies( final DatabaseImpl database, IdListImpl list, int touch, boolean rec ) throws JsonException {
            if( list!=null ) {
                for( int i=0; i<list.size(); i++ ) {
                    DocumentImpl doc = _SqlDocumentRead.sqlIterateDocuments(database, list.get(i), Base.DOCUMENT_NOREADMARK).readOne();
                    if( doc!=null ) {
                        doc.touch(touch,0,rec);
                    }
                }
            }
        }
        
        /**
         * Order matters. Children and dependencies are listed first because their queries join
         * against the rows about to be deleted. Stubs are written next, since the stub insert
         * selects from the document rows. Only then are the documents deleted.
         */
        int execDelete( DatabaseImpl database, _DocumentData data, int options ) throws JsonException {
            // Read once and reused for the child listing, the stub insert and the document delete,
            // so all three apply the same access filter.
            boolean shouldCheckWriterSecurity = database.hasDocumentWriterSecurity();
            
            SessionImpl session = database.getSession();
            DBDriver dbDriver = session.getSqlContext().getDbDriver();

            // Check the list of the children
            IdListImpl toDelete = null;
            // Both listings share one list, so children and sync slaves are deleted together by a
            // single recursive call.
            if( (options&Base.DELETE_CHILDREN)!=0 ) {
                if( toDelete==null ) toDelete=new IdListImpl();
                listChildren( database, toDelete, shouldCheckWriterSecurity, false );
            }

            // Cascades the delete to documents whose sync master is being deleted.
            if( (options&Base.DELETE_SYNCSLAVES)!=0 ) {
                if( toDelete==null ) toDelete=new IdListImpl();
                listChildren(database, toDelete, shouldCheckWriterSecurity, true);
            }
            
            // Touch if there are dependencies
            TouchList touchList = null;
            // DELETE_NOTOUCH suppresses touching parents and sync masters.
            if( (options&Base.DELETE_NOTOUCH)==0 && hasTouchDependencies() ) {
                // Dependencies are collected here, before the document rows disappear, and applied
                // only after all deletes.
                touchList = new TouchList();
                listDependencies( database, touchList );
            }

            // Now, do the replication
            if( database.isReplicationEnabled() ) {            
                // First, delete the corresponding stubs
                SQLDelete delete = new SQLDelete(SqlUtils.getDeletionStubTableName(database));
                // Removes existing stubs that match the same filter, using the stub form of the
                // helper's condition.
                addCondition( delete, delete.getTable(), true );
                
                // With the mask bits clear, only stubs whose document still exists are removed;
                // those are replaced by the new stubs below. Stubs for documents already gone are
                // kept.
                if( (options&DELETE_MASK)==0 ) {
                    // Only the stubs of documents that still exist
                    SQLSelect select = new SQLSelect(SqlUtils.getDocumentTableName(database),"D"); // $NON-NLS-1$
                    select.addCond( new QBCond.Eq(select.getTable().getField("INSTID"),delete.getTable().getField("INSTID"))); //$NON-NLS-1$ //$NON-NLS-2$
                    select.addCond( new QBCond.Eq(select.getTable().getField("STOREID"),delete.getTable().getField("STOREID"))); //$NON-NLS-1$ //$NON-NLS-2$
                    select.addCond( new QBCond.Eq(select.getTable().getField("UNID"),delete.getTable().getField("UNID"))); //$NON-NLS-1$ //$NON-NLS-2$
                    QBCond exists = new QBCond.Exists(select);
                    delete.addCond(exists);
                }
                
                String sql = _SqlUtils.generateDelete(session.getSqlContext(),delete);
                List<Object> params = new ArrayList<Object>();
                addParamValues( params );
                session.getConnection().executeUpdate(sql, new Object[]{params});
                
                if( (options&DELETE_MASK)==0 ) {
                    // Captured once, so every stub written by this call gets the same MDATE.
                    long moddate = System.currentTimeMillis();
                    // Create the new deletion stubs
                    SQLInsert insert = new SQLInsert(SqlUtils.getDeletionStubTableName(database), true);
                    insert.addColumn("INSTID"); // $NON-NLS-1$
                    insert.addColumn("STOREID"); // $NON-NLS-1$
                    insert.addColumn("UNID"); // $NON-NLS-1$
                    insert.addColumn("REPID"); // $NON-NLS-1$
                    insert.addColumn("SEQID"); // $NON-NLS-1$
                    insert.addColumn("UPDID"); // $NON-NLS-1$
                    insert.addColumn("UDATE"); // $NON-NLS-1$
                    insert.addColumn("MDATE"); // $NON-NLS-1$
                    insert.addColumn("CHANGES"); // $NON-NLS-1$
                    
                    // Without supplied data, the stub values are derived per document row: the
                    // database replica id, SEQID+1, a new update id, the current time, moddate,
                    // and CHANGES with a new change marker appended. Only the helper's values are
                    // bound, so these literals and formulas are placed in the SQL text.
                    if( data==null ) {
                        SQLSelect select = new SQLSelect(SqlUtils.getDocumentTableName(database),"D"); // $NON-NLS-1$
                        select.addField("INSTID"); // $NON-NLS-1$
                        select.addField("STOREID"); // $NON-NLS-1$
                        select.addField("UNID"); // $NON-NLS-1$
                        select.addLiteral(database.getReplicaId());
                        select.addFormula("SEQID+1"); // $NON-NLS-1$
                        select.addLiteral(_Utils.newUpdateId());
                        select.addLiteral(_Utils.nowTime());
                        select.addLiteral(moddate);
                        select.addFormula(dbDriver.sqlConcat(new String[]{"CHANGES", ("'"+_Utils.newChange()+"'")})); // $NON-NLS-1$ //$NON-NLS-2$
                        // Select the documents for the filter
                        addCondition(select, select.getTable(), false);
                        if( shouldCheckWriterSecurity ) {
                            QBCond secCond = _SqlSecurity.sqlAccessCondition(database, getStoreId(), select.getTable(), true);
                            select.addCond(secCond);
                        }
                        
                        // Do not generate stubs for local stores!
                        select.addCond( new QBCond.NotIn(select.getTable().getField("STOREID"),database.getDatabaseDef().getLocalStores())); // $NON-NLS-1$
                        
                        insert.setSelectValues(select);
                        
                        String sql1 = _SqlUtils.generateInsert(session.getSqlContext(),insert);
                        List<Object> params1 = new ArrayList<Object>();
                        addParamValues( params1 );
                        session.getConnection().executeUpdate(sql1, new Object[]{params1});
                    }else{
                        // With supplied data, the insert has no select, so all nine columns take
                        // placeholders. The helper supplies the first three (INSTID, STOREID,
                        // UNID), which is what the unid-based helpers add, and the six data fields
                        // follow in column order.
                        String sql1 = _SqlUtils.generateInsert(session.getSqlContext(),insert);
                        List<Object> params1 = new ArrayList<Object>();
                        addParamValues( params1 );
                        params1.add(data.replicaId);
                        params1.add(data.seqId);
                        params1.add(data.updateId);
                        params1.add(_Utils.nowTime());
                        params1.add(data.mdate);
                        params1.add(data.changes);
                        session.getConnection().executeUpdate(sql1, new Object[]{params1});
                    }
                }
            }
            
            int deleted = 0;
            
            // The actual row delete uses the non-stub condition plus the same writer access
            // condition used when listing children and writing stubs.
            SQLDelete delete = new SQLDelete(_SqlUtils.getDocumentTableName(database));
            addCondition( delete, delete.getTable(), false );
            if( shouldCheckWriterSecurity ) {
                QBCond secCond = _SqlSecurity.sqlAccessCondition(database, getStoreId(), delete.getTable(), true);
                delete.addCond(secCond);
            }

            // And apply the condition
            String sql = _SqlUtils.generateDelete(session.getSqlContext(),delete);
            List<Object> params = new ArrayList<Object>();
            addParamValues( params );
            // Counts only the rows removed by this statement; the children's counts are added
            // below.
            deleted += session.getConnection().executeUpdate(sql, new Object[]{params});
            
            // Delete the collected children
            if( toDelete!=null && toDelete.size()>0 ) {
                // Clearing DELETE_SYNCSLAVES stops the recursive call from listing sync-master
                // children again. DELETE_CHILDREN stays set, so grandchildren are still followed.
                int opt = options;
                opt &= ~Base.DELETE_SYNCSLAVES;
                // Children go through the chunked id delete, so each batch of 256 runs its own
                // _sqlDocumentDelete while the current transaction is still open. The other option
                // bits, such as DELETE_NOTOUCH, carry over.
                deleted += _SqlDocumentDelete.sqlDeleteByIds(database, toDelete, opt );    
            }
            
            // And touch parents
            if( touchList!=null ) {
                // Parents are touched recursively and sync masters non-recursively. Each group is
                // touched with the kind collected for it, after every delete has run.
                touchDependencies( database, touchList.parents,  _Store.TOUCH_DOCUMENT,  true );
                touchDependencies( database, touchList.allParents,  _Store.TOUCH_ALL,  true );
                touchDependencies( database, touchList.parentIndexes,  _Store.TOUCH_INDEXES,  true );
                touchDependencies( database, touchList.syncMasters,  _Store.TOUCH_DOCUMENT,  false );
                touchDependencies( database, touchList.syncMasterIndexes,  _Store.TOUCH_INDEXES,  false );
            }
            
            // A no-op unless the helper overrides it, as the database-wide delete does.
            postDelete();
            

            return deleted;
        }
        
        /**
         * Decides whether listDependencies runs at all; returning false skips parent and
         * sync-master touching.
         */
        abstract boolean hasTouchDependencies() throws JsonException;

        /**
         * The stub flag selects the form used against the deletion-stub table, which is matched by
         * STOREID and UNID rather than by DOCID.
         */
        abstract void addCondition( SQLStatementCondition stat, QBTable table, boolean stub ) throws JsonException;
                
        /**
         * Must add one value per '?' placed by addCondition for the same stub flag, in placement
         * order.
         */
        abstract void addParamValues( List<Object> params ) throws JsonException;
        
        void postDelete() throws JsonException {
        }
        
        /**
         * Store id passed to the security condition. The id-based helpers keep this default and
         * pass null.
         */
        String getStoreId() throws JsonException {
            return null;
        }
    }
}
