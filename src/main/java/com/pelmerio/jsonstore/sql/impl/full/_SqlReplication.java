/*
 * Builds and runs the SQL behind replication for a JSON document database. It reads and writes
 * last-replication timestamps in the replicator table, lists document, deletion-stub and per-user
 * changes in a date window, counts them, and prepares per-document lookup statements. Each list
 * query is built with the sqlbuilder API as a main select, optionally combined with a stub select
 * through unionAll. The main select is filtered by instance, replica id, local stores and the
 * replication profile through shared private helpers. Positional '?' values are gathered in a list
 * in the same order their conditions are added, and each select's column order matches the nested
 * entry class that reads its rows.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.ReplicationProfile;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.jsonstore.sql.query.SqlQuery;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;
import com.pelmerio.sql.sqlbuilder.QBCond;
import com.pelmerio.sql.sqlbuilder.QBCond.Eq;
import com.pelmerio.sql.sqlbuilder.QBCond.Ge;
import com.pelmerio.sql.sqlbuilder.QBCond.In;
import com.pelmerio.sql.sqlbuilder.QBCond.Like;
import com.pelmerio.sql.sqlbuilder.QBCond.Lt;
import com.pelmerio.sql.sqlbuilder.QBCond.Ne;
import com.pelmerio.sql.sqlbuilder.QBCond.NotIn;
import com.pelmerio.sql.sqlbuilder.QBCond.Raw;
import com.pelmerio.sql.sqlbuilder.QBJoin;
import com.pelmerio.sql.sqlbuilder.QBJoin.Type;
import com.pelmerio.sql.sqlbuilder.QBNamedParam;
import com.pelmerio.sql.sqlbuilder.QBTable;
import com.pelmerio.sql.sqlbuilder.SQLDelete;
import com.pelmerio.sql.sqlbuilder.SQLInsert;
import com.pelmerio.sql.sqlbuilder.SQLSelect;
import com.pelmerio.sql.sqlbuilder.SQLSelectUnion;
import com.pelmerio.sql.sqlbuilder.SQLUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and two nested row readers; each method reaches its connection and SQL
 * dialect context through the session of the DatabaseImpl it is given.
 */
public class _SqlReplication {
	
    /**
     * Builds a data change entry from one row of the 13-column layout produced by
     * composeDataChangeList and composeTargetDataChangeStatement; replicaId is passed in because
     * no column carries it.
     */
    public static class DataChangeEntry extends DocumentDataChangeEntry {

        public DataChangeEntry(SqlResultSet rs, String replicaId) throws JsonException {
        	// Column 1 is 0 for a live document and 1 for a deletion stub; column 2 is null only
        	// when the left outer join on the UR alias found no row, which marks the document
        	// unreachable. Example: a stub row starting (1, 1, ...) gives deleteStub true and
        	// unreachable false.
        	super(
                    rs.getShort(1)!=0, 	// deleteStub
                    rs.get(2)==null, 	// unreachable
                    rs.getString(3),    // instId
                    rs.getString(4),    // storeId
                    rs.getString(5),    // unid
                    replicaId,          // replicaId
                    rs.getInt(6),       // seqId
                    rs.getInt(7),       // updId
                    rs.getLong(8),      // uDate
                    rs.getLong(9),      // cDate
                    rs.getString(10),   // cUser
                    rs.getLong(11),     // mDate
                    rs.getString(12),   // mUser
        			rs.getString(13)    // changes
                    );
        }
	}    
    
    /**
     * Builds a per-user change entry from the 12-column row of composeUserChangeList or
     * composeTargetUserChangeList; the read and share flags count as set for any positive value,
     * while the rate value is kept as the raw integer.
     */
    public static class UserChangeEntry extends DocumentUserChangeEntry {
        public UserChangeEntry(SqlResultSet rs, String replicaId) throws JsonException {
        	super(
        			rs.getString(1),    // instId
        			rs.getString(2),    // storeId
        			rs.getString(3),    // unid
                    replicaId,          // replicaId
                    rs.getLong(4),      // uDate
                    rs.getLong(5),      // mDate
                    rs.getString(6),    // user
                    rs.getLong(7),      // read timestamp
                    rs.getInt(8) > 0,   // read flag
                    rs.getLong(9),      // rate timestamp
                    rs.getInt(10),      // rate value
                    rs.getLong(11),     // share timestamp
                    rs.getInt(12) > 0   // share flag
                    );
        }
	}
	
    /**
     * Returns the LASTREP value stored for this type, remote, profile and instance, or 0 when no
     * row exists. A null profile is looked up as the empty string, the same key
     * sqlSetReplicationDate writes for it, so the getter and setter agree.
     */
    public static long sqlGetReplicationDate(DatabaseImpl database, String type, String remote, String profile) throws JsonException {
        if(profile==null) {
            profile = "";
        }

        String sql = composeReplicationDate(database);
        // Values follow the order of the four '?' conditions built in composeReplicationDate:
        // type, remote, profile, instance id.
        SqlResultSet rs = database.getSession().getConnection().executeQuery(sql,  new Object[]{type,remote,profile,database.getInstanceId()});
        try {
            if(rs.next()) {
            	long date = rs.getLong(1);
                return date;
            }
            return 0;
        } finally {
            // Closed in finally so the result set is released whether a row was found, none was,
            // or reading threw.
            rs.close();
        }
    }

    
    /**
     * Returns the SQL text for the last-replication lookup, generating it once per database and
     * caching it under the key rep-replicationdate. Later calls reuse the cached string, so the
     * four placeholders and their order must not change unless the parameter array in
     * sqlGetReplicationDate changes with them.
     */
    private static String composeReplicationDate(DatabaseImpl database) throws JsonException {
        SessionImpl session = database.getSession();
        String sql = database.getStatement("rep-replicationdate"); //$NON-NLS-1$
        if(sql==null) {
            SQLSelect select = new SQLSelect();
            QBTable repTable = select.addTable(SqlUtils.getReplicatorTableName(database),"R");
            select.addField(repTable.getField("LASTREP"));
            select.addCond(new Eq(repTable.getField("TYPE"),'?'));
            select.addCond(new Eq(repTable.getField("REMOTE"),'?'));
            select.addCond(new Eq(repTable.getField("PROFILE"),'?'));
            select.addCond(new Eq(repTable.getField("INSTID"),'?'));
            sql = _SqlUtils.generateSelect(session.getSqlContext(),select);
            database.putStatement("rep-replicationdate",sql); //$NON-NLS-1$
        }
        return sql;        
    }

    
    /**
     * Stores a last-replication date as an upsert: it updates the matching row and inserts one
     * only when the update touched nothing, both inside one transaction. Example: the first call
     * for a remote updates 0 rows and inserts; the next call updates 1 row and skips the insert.
     */
    public static void sqlSetReplicationDate(DatabaseImpl database, String type, String remote, String profile, long date) throws JsonException {
        if(profile==null) {
            profile = "";
        }
        SessionImpl session = database.getSession();
        session.startTransaction();
        try {
            int updated = 0;
            
            // Update first
            {
                SQLUpdate update = new SQLUpdate(SqlUtils.getReplicatorTableName(database));
                update.addColumn("LASTREP");
                update.addCond(new Eq(update.getTable().getField("TYPE"),'?'));
                update.addCond(new Eq(update.getTable().getField("REMOTE"),'?'));
                update.addCond(new Eq(update.getTable().getField("PROFILE"),'?'));
                update.addCond(new Eq(update.getTable().getField("INSTID"),'?'));
                String sql = _SqlUtils.generateUpdate(session.getSqlContext(),update);
                // The date comes first because the LASTREP assignment precedes the four WHERE
                // placeholders in the generated UPDATE.
                updated = session.getConnection().executeUpdate(sql, new Object[]{date,type,remote,profile,database.getInstanceId()});
            }
            
            if(updated==0) {            
                SQLInsert insert = new SQLInsert(SqlUtils.getReplicatorTableName(database),true);
                insert.addColumn("TYPE");
                insert.addColumn("REMOTE");
                insert.addColumn("PROFILE");
                insert.addColumn("INSTID");
                insert.addColumn("LASTREP");
                String sql = _SqlUtils.generateInsert(session.getSqlContext(),insert);
                // Parameter order here follows the column order added above, with LASTREP last,
                // unlike in the update.
                updated = session.getConnection().executeUpdate(sql, new Object[]{type,remote,profile,database.getInstanceId(),date});
            }
            
            // The commit is reached only when both statements succeeded; on an exception control
            // skips it and still reaches endTransaction in finally.
            session.commitTransaction();
        } finally {
            session.endTransaction();
        }
    }


    /**
     * Deletes every replication date row of this database instance, whatever its type, remote or
     * profile, and returns the row count the connection reports.
     */
    public static int sqlDeleteAllReplicationDate(DatabaseImpl database) throws JsonException {
        SessionImpl session = database.getSession();
        SQLDelete delete = new SQLDelete(SqlUtils.getReplicatorTableName(database));
        List<Object> params = new ArrayList<Object>();

        delete.addCond(new Eq(delete.getTable().getField("INSTID"),'?'));
        params.add(database.getInstanceId());

        String sql = _SqlUtils.generateDelete(session.getSqlContext(),delete);
        int updated = session.getConnection().executeUpdate(sql, new Object[]{params});
        return updated;
    }    

    
    /**
     * Deletes the replication date identified by type, remote, profile and instance, with a null
     * profile mapped to the empty string as in the getter and setter. Returns the affected row
     * count, which is 0 when no such row existed.
     */
    public static int sqlDeleteReplicationDate(DatabaseImpl database, String type, String remote, String profile) throws JsonException {
        SessionImpl session = database.getSession();
        if(profile==null) {
            profile = "";
        }
        SQLDelete delete = new SQLDelete(SqlUtils.getReplicatorTableName(database));
        List<Object> params = new ArrayList<Object>();

        delete.addCond(new Eq(delete.getTable().getField("TYPE"),'?'));
        delete.addCond(new Eq(delete.getTable().getField("REMOTE"),'?'));
        delete.addCond(new Eq(delete.getTable().getField("PROFILE"),'?'));
        delete.addCond(new Eq(delete.getTable().getField("INSTID"),'?'));
        // Values are added in the same order as the four '?' conditions above.
        params.add(type);
        params.add(remote);
        params.add(profile);
        params.add(database.getInstanceId());

        String sql = _SqlUtils.generateDelete(session.getSqlContext(),delete);
        int updated = session.getConnection().executeUpdate(sql, new Object[]{params});
        return updated;
    }    
 
    
    /**
     * Returns an open result set of document and deletion-stub changes in the given window,
     * ordered on UDATE, in the 13-column layout DataChangeEntry reads; the caller must close it.
     * Document rows go through the minimum-date, store, id, formula and security filters. Stub
     * rows are filtered only by instance, window, replica id and store.
     */
    public static SqlResultSet composeDataChangeList(SqlConnection connection, ReplicationOptions options, DatabaseImpl database, long startDate, long endDate, String repId) throws JsonException {
        ReplicationProfile profile = options.getProfile();
        List<Object> params = new ArrayList<Object>();
        
        // Zero means the profile sets no lower bound on modification date, and the MDATE condition
        // below is skipped.
        long minModDate = findMinModDate(profile);
    	boolean hasFormula = profile!=null && StringUtil.isNotEmpty(profile.getSelectFormula());
    	boolean hasSecurity = database.hasDocumentReaderSecurity();
    	boolean SYNC_MASTER_COND = isSyncMasterCond(database,profile);
    	// A formula or reader security turns on unreachable detection: documents that fail those
    	// tests are kept and flagged through column 2 instead of being dropped.
    	boolean CHECK_UNREACHABLE = hasFormula || hasSecurity;
    	
        SessionImpl session = database.getSession();    
        
        SQLSelect selectMain = new SQLSelect();
        QBTable docTable = selectMain.addTable(SqlUtils.getDocumentTableName(database),"D");
        // Literal 0 fills column 1 so DataChangeEntry sees a live document, not a stub.
        selectMain.addLiteral(0);
        QBTable condTable = docTable;
        // With master sync, the profile conditions are tested on the sync master document (alias
        // SM), reached through D's SMSTOREID and SMUNID. The inner join drops documents that have
        // no matching master.
        if (SYNC_MASTER_COND) {
        	condTable = selectMain.createTable(SqlUtils.getDocumentTableName(database),"SM");
        	selectMain.addJoin(condTable, Type.INNER, docTable.getFields("SMSTOREID", "SMUNID"), condTable.getFields("STOREID", "UNID"));
        }
        
        QBJoin condJoin = null;
        // The UR alias is left-outer-joined on DOCID and its DOCID becomes column 2. The formula
        // and security conditions below go into this join's ON clause, so a failing document still
        // returns a row but with a null column 2, which is read as unreachable.
        if (CHECK_UNREACHABLE) {
        	QBTable tmpTable = selectMain.createTable(SqlUtils.getDocumentTableName(database),"UR");
            condJoin = selectMain.addJoin(tmpTable, Type.LEFTOUTER, condTable.getField("DOCID"), tmpTable.getField("DOCID"));
            selectMain.addField(tmpTable.getField("DOCID"));
        } else {
        	// Without those filters every document is reachable, so a non-null literal takes
        	// column 2.
        	selectMain.addLiteral(1);
        }
        	
        	
        selectMain.addField(docTable.getField("INSTID"));
        selectMain.addField(docTable.getField("STOREID"));
        selectMain.addField(docTable.getField("UNID"));
		selectMain.addField(docTable.getField("SEQID"));
        selectMain.addField(docTable.getField("UPDID"));
        selectMain.addField(docTable.getField("UDATE"));
        selectMain.addField(docTable.getField("CDATE"));
        selectMain.addField(docTable.getField("CUSER"));
        selectMain.addField(docTable.getField("MDATE"));
        selectMain.addField(docTable.getField("MUSER"));
        selectMain.addField(docTable.getField("CHANGES"));
        
        // Each '?' condition is followed at once by its value so the positional list lines up with
        // the SQL; all of the main select's values precede the stub select's, matching their order
        // in the union.
        selectMain.addCond(new Eq(docTable.getField("INSTID"),'?'));
        params.add(database.getInstanceId());
        
        // Excludes rows whose REPID equals the given replica id; a null or empty repId disables
        // this test.
        if(StringUtil.isNotEmpty(repId)) {
            selectMain.addCond(new Ne(docTable.getField("REPID"),'?'));
            params.add(repId);
        }
        
        // Stores listed as local in the database definition are excluded whatever the profile
        // says.
        selectMain.addCond(new NotIn(docTable.getField("STOREID"),database.getDatabaseDef().getLocalStores()));

        // The window is half-open, UDATE >= startDate and UDATE < endDate, and either bound is
        // ignored when it is 0 or less. Example: start 100 and end 200 return UDATE 100 through
        // 199.
        if(startDate>0) {
            selectMain.addCond(new Ge(docTable.getField("UDATE"),'?'));
            params.add(startDate);
        }
        if(endDate>0) {
            selectMain.addCond(new Lt(docTable.getField("UDATE"),'?'));
            params.add(endDate);
        }
        // Tested on condTable, so with master sync it is the master's MDATE that must reach the
        // bound.
        if(minModDate>0) {
        	selectMain.addCond(new Ge(condTable.getField("MDATE"),'?'));
            params.add(minModDate);
        }
        
        QBCond cond1 = createProfileStoreCond(profile,condTable);
        if(cond1!=null) {
            selectMain.addCond(cond1);
        }
        
        QBCond cond2 = createProfileIdCond(profile,condTable);
        if(cond2!=null) {
            selectMain.addCond(cond2);
        }
        
        if(hasFormula) {
            QBCond cond3 = createProfileFormulaCond(profile,database,condTable);
            if(cond3!=null) {
            	// condJoin is set whenever the formula is present, so the formula lands in the ON
            	// clause of the UR join.
            	if (condJoin!=null) {
            		condJoin.addCond(cond3);
            	} else {
            		selectMain.addCond(cond3);
            	}
                
            }
        }
        
        // Reader security is a condition on the D alias, placed in the UR join like the formula,
        // so documents the reader may not see are flagged unreachable rather than omitted.
        if (hasSecurity) {
        	if (condJoin!=null) {
        		QBCond secCond = _SqlSecurity.sqlAccessCondition(database,null,docTable);
        		condJoin.addCond(secCond);
        	} else {
        		QBCond secCond = _SqlSecurity.sqlAccessCondition(database,null,docTable);
        		selectMain.addCond(secCond);
        	}
        }

        SQLSelect selectStub = null;
        // Stubs are listed unless the profile disables deletions; with no profile they are always
        // listed.
        if(profile==null || !profile.isDisableDeletions()) {
            selectStub = new SQLSelect();
            QBTable stubTable = selectStub.addTable(SqlUtils.getDeletionStubTableName(database),"S");
            // Stub rows get 1 in column 1 (deleteStub) and a non-null 1 in column 2, so they never
            // read as unreachable. CDATE is 0 and CUSER and MUSER are empty strings, which keeps
            // the 13-column shape the union needs.
            selectStub.addLiteral(1);
            selectStub.addLiteral(1);
            selectStub.addField(stubTable.getField("INSTID"));
            selectStub.addField(stubTable.getField("STOREID"));
            selectStub.addField(stubTable.getField("UNID"));
            selectStub.addField(stubTable.getField("SEQID"));
            selectStub.addField(stubTable.getField("UPDID"));
            selectStub.addField(stubTable.getField("UDATE"));
            selectStub.addLiteral(0);
            selectStub.addLiteral("");
            selectStub.addField(stubTable.getField("MDATE"));
            selectStub.addLiteral("");
            selectStub.addField(stubTable.getField("CHANGES"));
            selectStub.addCond(new Eq(stubTable.getField("INSTID"),'?'));
            params.add(database.getInstanceId());
            if(startDate>0) {
                selectStub.addCond(new Ge(stubTable.getField("UDATE"),'?'));
                params.add(startDate);
            }
            if(endDate>0) {
                selectStub.addCond(new Lt(stubTable.getField("UDATE"),'?'));
                params.add(endDate);
            }
            if(StringUtil.isNotEmpty(repId)) {
                selectStub.addCond(new Ne(stubTable.getField("REPID"),'?'));
                params.add(repId);
            }
            // Of the profile filters, only the store filter is applied to stubs.
            QBCond cond1a = createProfileStoreCond(profile,selectStub.getTable());
            if(cond1a!=null) {
                selectStub.addCond(cond1a);
            }
        }
        
        // When stubs are disabled, selectStub is null and unionAll returns selectMain alone.
        SQLSelect select = unionAll(selectMain,selectStub);
        // The union is ordered by its output column UDATE, while the lone select orders by the
        // qualified D.UDATE.
        select.addOrderBy(selectStub!=null?"UDATE":"D.UDATE");
        String sql = _SqlUtils.generateSelect(session.getSqlContext(),select);
        
        // The whole parameter list is passed as the single element of the array.
        return connection.executeQuery(sql,  new Object[]{params});
    }
    
    
    /**
     * Returns an open result set of per-user changes joined to their documents, in the 12-column
     * layout UserChangeEntry reads. The date window applies to the user row's UDATE, while the
     * minimum-date, store, id and formula filters apply to condTable as in composeDataChangeList.
     * Documents that fail the formula or security are left out rather than flagged, since there is
     * no unreachable column.
     */
    public static SqlResultSet composeUserChangeList(SqlConnection connection, ReplicationOptions options, DatabaseImpl database, long startDate, long endDate, String repId) throws JsonException {
        ReplicationProfile profile = options.getProfile();
        List<Object> params = new ArrayList<Object>();
        
        long minModDate = findMinModDate(profile);
    	boolean hasFormula = profile!=null && StringUtil.isNotEmpty(profile.getSelectFormula());
    	boolean hasSecurity = database.hasDocumentReaderSecurity();
    	boolean SYNC_MASTER_COND = isSyncMasterCond(database,profile);
    	
        SessionImpl session = database.getSession();    
        
        SQLSelect selectMain = new SQLSelect();
        QBTable docTable = selectMain.addTable(SqlUtils.getDocumentTableName(database),"D");
        QBTable usrTable = selectMain.createTable(SqlUtils.getUserTableName(database), "U");
        // The inner join on DOCID keeps only documents with at least one user row and yields one
        // output row per user row.
        selectMain.addJoin(usrTable, Type.INNER, docTable.getField("DOCID"), usrTable.getField("DOCID"));
        selectMain.addField(docTable.getField("INSTID"));
        selectMain.addField(docTable.getField("STOREID"));
        selectMain.addField(docTable.getField("UNID"));
        selectMain.addField(usrTable.getField("UDATE"));
        selectMain.addField(usrTable.getField("MDATE"));
        selectMain.addField(usrTable.getField("USRNAME"));
        selectMain.addField(usrTable.getField("READTS"));
        selectMain.addField(usrTable.getField("READF"));
        selectMain.addField(usrTable.getField("RATETS"));
        selectMain.addField(usrTable.getField("RATEF"));
        selectMain.addField(usrTable.getField("SHARETS"));
        selectMain.addField(usrTable.getField("SHAREF"));
        
        QBTable condTable = docTable;
        if (SYNC_MASTER_COND) {
        	condTable = selectMain.createTable(SqlUtils.getDocumentTableName(database),"SM");
        	selectMain.addJoin(condTable, Type.INNER, docTable.getFields("SMSTOREID", "SMUNID"), condTable.getFields("STOREID", "UNID"));
        }
        
        selectMain.addCond(new Eq(docTable.getField("INSTID"),'?'));
        params.add(database.getInstanceId());
        
        if(StringUtil.isNotEmpty(repId)) {
            selectMain.addCond(new Ne(docTable.getField("REPID"),'?'));
            params.add(repId);
        }

        selectMain.addCond(new NotIn(docTable.getField("STOREID"),database.getDatabaseDef().getLocalStores()));

        if(startDate>0) {
            selectMain.addCond(new Ge(usrTable.getField("UDATE"),'?'));
            params.add(startDate);
        }
        if(endDate>0) {
            selectMain.addCond(new Lt(usrTable.getField("UDATE"),'?'));
            params.add(endDate);
        }
        if(minModDate>0) {
        	selectMain.addCond(new Ge(condTable.getField("MDATE"),'?'));
            params.add(minModDate);
        }
        
        QBCond cond1 = createProfileStoreCond(profile,condTable);
        if(cond1!=null) {
            selectMain.addCond(cond1);
        }
        
        QBCond cond2 = createProfileIdCond(profile,condTable);
        if(cond2!=null) {
            selectMain.addCond(cond2);
        }
        
        if(hasFormula) {
            QBCond cond3 = createProfileFormulaCond(profile,database,condTable);
            // Unlike composeDataChangeList, the formula goes straight into WHERE here because
            // there is no outer join to carry it.
            if(cond3!=null) {
                selectMain.addCond(cond3);
            }
        }
        
        if (hasSecurity) {
        	QBCond secCond = _SqlSecurity.sqlAccessCondition(database,null,docTable);
        	selectMain.addCond(secCond);
        }
        
        selectMain.addOrderBy(selectMain.getTable().getField("UDATE"));
        String sql = _SqlUtils.generateSelect(session.getSqlContext(),selectMain);
        
        return connection.executeQuery(sql,  new Object[]{params});
    }

    
    /**
     * Counts pending changes in a window: documents, plus stubs unless deletions are disabled,
     * plus user rows unless social data is disabled. Each branch is a count(*) select, the
     * branches are combined by unionAll, and the loop adds up the row each one returns. Example: 5
     * documents, 2 stubs and 3 user rows give rows 5, 2 and 3 and a result of 10.
     */
    public static int readDataChangeCount(ReplicationOptions options, DatabaseImpl database, long startDate, long endDate, String repId) throws JsonException {
        ReplicationProfile profile = options.getProfile();
        List<Object> params = new ArrayList<Object>();

        long minModDate = findMinModDate(profile);
    	boolean hasFormula = profile!=null && StringUtil.isNotEmpty(profile.getSelectFormula());
    	boolean hasSecurity = database.hasDocumentReaderSecurity();
    	boolean SYNC_MASTER_COND = isSyncMasterCond(database,profile);

        SessionImpl session = database.getSession();    
        SQLSelect selectMain = new SQLSelect();
        QBTable docTable = selectMain.addTable(SqlUtils.getDocumentTableName(database),"D");
		selectMain.addFormula("count(*)");

		QBTable condTable = docTable;
        if (SYNC_MASTER_COND) {
        	condTable = selectMain.createTable(SqlUtils.getDocumentTableName(database),"SM");
        	selectMain.addJoin(condTable, Type.INNER, docTable.getFields("SMSTOREID", "SMUNID"), condTable.getFields("STOREID", "UNID"));
        }
        
        selectMain.addCond(new Eq(docTable.getField("INSTID"),'?'));
        params.add(database.getInstanceId());
        
        if(StringUtil.isNotEmpty(repId)) {
            selectMain.addCond(new Ne(docTable.getField("REPID"),'?'));
            params.add(repId);
        }
        
        selectMain.addCond(new NotIn(docTable.getField("STOREID"),database.getDatabaseDef().getLocalStores()));

        if(startDate>0) {
            selectMain.addCond(new Ge(docTable.getField("UDATE"),'?'));
            params.add(startDate);
        }
        if(endDate>0) {
            selectMain.addCond(new Lt(docTable.getField("UDATE"),'?'));
            params.add(endDate);
        }
        if(minModDate>0) {
        	selectMain.addCond(new Ge(condTable.getField("MDATE"),'?'));
            params.add(minModDate);
        }
        
        // The document count applies the store and id filters but no formula or security
        // condition.
        QBCond cond1 = createProfileStoreCond(profile,condTable);
        if(cond1!=null) {
            selectMain.addCond(cond1);
        }
        
        QBCond cond2 = createProfileIdCond(profile,condTable);
        if(cond2!=null) {
            selectMain.addCond(cond2);
        }
        
        SQLSelect selectStub = null;
        if(profile==null || !profile.isDisableDeletions()) {
        	selectStub = new SQLSelect();
	        QBTable stubTable = selectStub.addTable(SqlUtils.getDeletionStubTableName(database),"S");
			selectStub.addFormula("count(*)");

	        selectStub.addCond(new Eq(stubTable.getField("INSTID"),'?'));
	        params.add(database.getInstanceId());

            QBCond cond1a = createProfileStoreCond(profile,selectStub.getTable());
            if(cond1a!=null) {
                selectStub.addCond(cond1a);
            }
	        
	        if(startDate>0) {
	        	selectStub.addCond(new Ge(stubTable.getField("UDATE"),'?'));
	            params.add(startDate);
	        }
	        if(endDate>0) {
	        	selectStub.addCond(new Lt(stubTable.getField("UDATE"),'?'));
	            params.add(endDate);
	        }
	        if(StringUtil.isNotEmpty(repId)) {
	        	selectStub.addCond(new Ne(stubTable.getField("REPID"),'?'));
	            params.add(repId);
	        }
        }


        SQLSelect selectUser = null;
        // User rows are counted only when the profile leaves social data enabled;
        // composeUserChangeList has no such switch.
        if(profile==null || !profile.isDisableSocial()) {
        	selectUser = new SQLSelect();
    		QBTable docTable1 = selectUser.addTable(SqlUtils.getDocumentTableName(database),"D");
    		QBTable usrTable = selectUser.createTable(SqlUtils.getUserTableName(database), "U");
            selectUser.addJoin(usrTable, Type.INNER, docTable1.getField("DOCID"), usrTable.getField("DOCID"));
            selectUser.addFormula("count(*)");

            // The SM inner join only restricts the count to documents that have a matching sync
            // master; the filters below refer to D and U, not to SM.
            if (SYNC_MASTER_COND) {
            	QBTable smTable = selectUser.createTable(SqlUtils.getDocumentTableName(database),"SM");
            	selectUser.addJoin(smTable, Type.INNER, docTable1.getFields("SMSTOREID", "SMUNID"), smTable.getFields("STOREID", "UNID"));
            }

	        selectUser.addCond(new Eq(docTable1.getField("INSTID"),'?'));
	        params.add(database.getInstanceId());

	        if(startDate>0) {
	        	selectUser.addCond(new Ge(usrTable.getField("UDATE"),'?'));
	            params.add(startDate);
	        }
	        if(endDate>0) {
	        	selectUser.addCond(new Lt(usrTable.getField("UDATE"),'?'));
	            params.add(endDate);
	        }
	        if (minModDate>0) {
	        	selectUser.addCond(new Ge(usrTable.getField("MDATE"),'?'));
	            params.add(minModDate);
	        }
	        if(StringUtil.isNotEmpty(repId)) {
	        	selectUser.addCond(new Ne(usrTable.getField("REPID"),'?'));
	            params.add(repId);
	        }
	        selectUser.addCond(new NotIn(selectUser.getTable().getField("STOREID"),database.getDatabaseDef().getLocalStores()));

	        QBCond cond1b = createProfileStoreCond(profile,selectUser.getTable());
	        if(cond1b!=null) {
	        	selectUser.addCond(cond1b);
	        }
	        
	        QBCond cond2b = createProfileIdCond(profile,selectUser.getTable());
	        if(cond2b!=null) {
	        	selectUser.addCond(cond2b);
	        }
	        
	        if(hasFormula) {
	            QBCond cond3 = createProfileFormulaCond(profile,database,selectUser.getTable());
	            if(cond3!=null) {
	            	selectUser.addCond(cond3);
	            }
	        }
	        
	        if (hasSecurity) {
	        	QBCond secCond = _SqlSecurity.sqlAccessCondition(database,null,docTable1);
	        	selectUser.addCond(secCond);
	        }
	    }
        
        // unionAll skips null branches, so the union has one to three selects, and selectMain is
        // always among them.
        SQLSelect select = unionAll(selectMain,selectStub,selectUser);
        String sql = _SqlUtils.generateSelect(session.getSqlContext(),select);
        
        SqlResultSet rs = session.getConnection().executeQuery(sql,  new Object[]{params});
        try {
        	int count = 0;
        	// Each branch returns one row; summing them gives the total, and with no rows the
        	// result stays 0.
        	while(rs.next()) {
        		count += rs.getInt(1);
        	}
        	return count;
        } finally {
            rs.close();
        }
    }
    
    
    /**
     * Prepares a lookup of one document, or its deletion stub, by the named parameters instid,
     * storeid and unid, returning rows in the DataChangeEntry layout. Column 2 is the literal 1,
     * so results never read as unreachable. Under reader security, a document the reader may not
     * see yields no main-select row, while the stub branch has no security condition.
     */
    public static SqlStatement composeTargetDataChangeStatement(ReplicationOptions options, DatabaseImpl database) throws JsonException {
        ReplicationProfile profile = options.getProfile();
        SessionImpl session = database.getSession();    

        SQLSelect selectMain = new SQLSelect();
        QBTable mainTable = selectMain.addTable(SqlUtils.getDocumentTableName(database),"D");
        selectMain.addLiteral(0);
        selectMain.addLiteral(1);
        selectMain.addField(mainTable.getField("INSTID"));
        selectMain.addField(mainTable.getField("STOREID"));
        selectMain.addField(mainTable.getField("UNID"));
        selectMain.addField(mainTable.getField("SEQID"));
        selectMain.addField(mainTable.getField("UPDID"));
        selectMain.addField(mainTable.getField("UDATE"));
        selectMain.addField(mainTable.getField("CDATE"));
        selectMain.addField(mainTable.getField("CUSER"));
        selectMain.addField(mainTable.getField("MDATE"));
        selectMain.addField(mainTable.getField("MUSER"));
        selectMain.addField(mainTable.getField("CHANGES"));
        selectMain.addCond(new Eq(mainTable.getField("INSTID"),new QBNamedParam("instid")));
        selectMain.addCond(new Eq(mainTable.getField("STOREID"),new QBNamedParam("storeid")));
        selectMain.addCond(new Eq(mainTable.getField("UNID"),new QBNamedParam("unid")));
        
        if (database.hasDocumentReaderSecurity()) {
        	QBCond secCond = _SqlSecurity.sqlAccessCondition(database,null,mainTable);
    		selectMain.addCond(secCond);
        }

        SQLSelect selectStub = null;
        // The stub branch repeats the same three named parameters, so both halves of the union
        // look up the same key.
        if(profile==null || !profile.isDisableDeletions()) {
        	selectStub = new SQLSelect();
	        QBTable stubTable = selectStub.addTable(SqlUtils.getDeletionStubTableName(database),"S");
	        selectStub.addLiteral(1);
	        selectStub.addLiteral(1);
	        selectStub.addField(stubTable.getField("INSTID"));
	        selectStub.addField(stubTable.getField("STOREID"));
	        selectStub.addField(stubTable.getField("UNID"));
	        selectStub.addField(stubTable.getField("SEQID"));
	        selectStub.addField(stubTable.getField("UPDID"));
	        selectStub.addField(stubTable.getField("UDATE"));
	        selectStub.addLiteral(0);
	        selectStub.addLiteral("");
	        selectStub.addField(stubTable.getField("MDATE"));
	        selectStub.addLiteral("");
	        selectStub.addField(stubTable.getField("CHANGES"));
	        selectStub.addCond(new Eq(stubTable.getField("INSTID"),new QBNamedParam("instid")));
	        selectStub.addCond(new Eq(stubTable.getField("STOREID"),new QBNamedParam("storeid")));
	        selectStub.addCond(new Eq(stubTable.getField("UNID"),new QBNamedParam("unid")));
        }
        
        SQLSelect select = unionAll(selectMain,selectStub);
        String sql = _SqlUtils.generateSelect(session.getSqlContext(),select);
        return session.getConnection().prepareStatement(sql, 0);
    }

    /**
     * Prepares a lookup of one user's row for one document by the named parameters instid,
     * storeid, unid and username, in the UserChangeEntry layout. Under reader security, documents
     * the reader may not access return no row.
     */
    public static SqlStatement composeTargetUserChangeList(ReplicationOptions options, DatabaseImpl database) throws JsonException {
        SessionImpl session = database.getSession();    
        
        SQLSelect select = new SQLSelect();
        QBTable docTable = select.addTable(SqlUtils.getDocumentTableName(database),"D");
        QBTable usrTable = select.createTable(SqlUtils.getUserTableName(database), "U");
        select.addJoin(usrTable, Type.INNER, docTable.getField("DOCID"), usrTable.getField("DOCID"));

        select.addField(docTable.getField("INSTID"));
        select.addField(docTable.getField("STOREID"));
        select.addField(docTable.getField("UNID"));
        
        select.addField(usrTable.getField("UDATE"));
        select.addField(usrTable.getField("MDATE"));
        select.addField(usrTable.getField("USRNAME"));
        select.addField(usrTable.getField("READTS"));
        select.addField(usrTable.getField("READF"));
        select.addField(usrTable.getField("RATETS"));
        select.addField(usrTable.getField("RATEF"));
        select.addField(usrTable.getField("SHARETS"));
        select.addField(usrTable.getField("SHAREF"));
        
        select.addCond(new Eq(docTable.getField("INSTID"),new QBNamedParam("instid")));
        select.addCond(new Eq(docTable.getField("STOREID"),new QBNamedParam("storeid")));
        select.addCond(new Eq(docTable.getField("UNID"),new QBNamedParam("unid")));
        select.addCond(new Eq(usrTable.getField("USRNAME"),new QBNamedParam("username")));
        
        if (database.hasDocumentReaderSecurity()) {
        	QBCond secCond = _SqlSecurity.sqlAccessCondition(database,null,docTable);
    		select.addCond(secCond);
        }
        
        String sql = _SqlUtils.generateSelect(session.getSqlContext(),select);
        return session.getConnection().prepareStatement(sql, 0);
    }

    
    /**
     * Returns true only when the profile's option bits include OPTION_MASTERSYNC; a null profile
     * gives false. Example: options 0 give false, and any value with that bit set gives true.
     */
    private static boolean isSyncMasterCond(DatabaseImpl database, ReplicationProfile profile) {
    	// OPTION_MASTERSYNC selects documents through their sync master
    	if (profile!=null && (profile.getOptions() & ReplicationProfile.OPTION_MASTERSYNC)!=0) {
    		return true;
    	}
    	return false;
	}
    
	/**
	 * Builds the store filter on the given table's STOREID. A non-empty select list gives IN and
	 * takes precedence; otherwise a non-empty exclusion list gives NOT IN. A null profile, or both
	 * lists null or empty, gives null, meaning no filter. Example: select {a} with excluded {b}
	 * yields only STOREID IN (a).
	 */
	private static QBCond createProfileStoreCond(ReplicationProfile profile, QBTable table) {
        if(profile!=null) {
            String[] stores = profile.getSelectStores();
            if(stores!=null && stores.length>0) {
                return new In(table.getField("STOREID"),stores);
            } 
            String[] excludedStores = profile.getExcludedStores();
            if(excludedStores!=null && excludedStores.length>0) {
                return new NotIn(table.getField("STOREID"),excludedStores);
            }
        }
        return null;
    }
    

    /**
     * Builds the id filter, returning null when there is no profile or the id array is null. A
     * single id gives one condition, and several ids give an OR of one condition each. Example:
     * {x, y*} gives SMUNID = x OR SMUNID LIKE y%.
     */
    private static QBCond createProfileIdCond(ReplicationProfile profile, QBTable table) {
        if(profile!=null) {
            String[] ids = profile.getSelectIds();
            if(ids!=null) {
            	if (ids.length==1) {
            		return createIdCond(profile,table,ids[0]);
            	} else {
            		QBCond.Or or = new QBCond.Or();
            		for (int i=0; i<ids.length; i++) {
            			or.addCond(createIdCond(profile,table,ids[i]));
            		}
            		return or;
            	}
            }
            
        }
        return null;
    }
    
    /**
     * Matches the SMUNID column of the given table, using LIKE only when the id contains a
     * wildcard, so plain ids remain exact equality comparisons.
     */
    private static QBCond createIdCond(ReplicationProfile profile, QBTable table, String id) {
    	String likeParam = likeParam(id);
        if(likeParam!=null) {
    		return new Like(table.getField("SMUNID"),likeParam);
    	} else {
    		return new Eq(table.getField("SMUNID"),id);
    	}
    }
    
    
    // Converts the '?' and '*' wildcards to a LIKE pattern, or returns null when there are none
    private static String likeParam(String s) {
    	// The builder stays null until the first wildcard, so a string without wildcards is never
    	// copied and yields null. Example: ab*c? copies ab when the star is reached, then yields
    	// ab%c_.
    	StringBuilder b = null;
    	for (int i=0,len=s.length(); i<len; i++) {
    		char c = s.charAt(i);
    		if (c=='?') {
    			if (b==null) {
    				b = new StringBuilder(len);
    				// The loop skipped the characters before the first wildcard, so they are
    				// copied in one go here.
    				if (i>0)	b.append(s.substring(0,i));
    			}
    			b.append('_');
    		} else 
    		if (c=='*') {
    			if (b==null) {
    				b = new StringBuilder(len);
    				if (i>0)	b.append(s.substring(0,i));
    			}
    			b.append('%');
    		} else {
    			if (b!=null) {
    				b.append(c);
    			}
    		}
    	}
		return (b!=null) ? b.toString() : null;	
    }

    
    /**
     * Translates the profile's select formula into a raw SQL condition through SqlQueryImpl. Its
     * alias hooks are overridden so the generated SQL refers to the passed table, for example D or
     * SM, for both its main table and its JSON fields. Returns null when there is no formula or
     * the translation comes out empty.
     */
    private static QBCond createProfileFormulaCond(ReplicationProfile profile, DatabaseImpl database, final QBTable table) throws JsonException {
        if(profile!=null && StringUtil.isNotEmpty(profile.getSelectFormula())) {
            SqlQuery query = new SqlQueryImpl(profile.getSelectFormula(),database,null,0,null) {
                @Override
                protected String getMainTableAlias() throws JsonException {
                    return table.getAlias();
                }
                @Override
                protected String getJsonFieldPrefix() throws JsonException {
                    return table.getAlias();
                }
            };
            // The parameter prefix is cleared before getSql is called so that it affects the
            // generated text.
            query.setParamPrefix(null);
            String sql = query.getSql();
            if(StringUtil.isNotEmpty(sql)) {
                return new Raw(sql);
            }
        }
        return null;
    }
    
    /**
     * Combines the profile's absolute start time and its relative start interval and keeps
     * whichever is later; 0 means no bound. Example: start time 1000 and interval 500, with the
     * clock at 2000, give max(1000, 1500) = 1500.
     */
    private static long findMinModDate(ReplicationProfile profile) {
        // Determine the minimum modification date from the profile
        long startDate = 0;
        if(profile!=null) {
            long startTime = profile.getStartTime();
            if (startTime>0) {
                startDate = Math.max(startDate, startTime);
            }
            long startInterval = profile.getStartInterval();
            if(startInterval>0) {
                // The interval is counted back from the current clock, so this bound moves forward
                // with each call.
                long d = System.currentTimeMillis() - startInterval;
                startDate = Math.max(startDate, d);
            }
        }

        return startDate;
        
    }

	/**
	 * Chains the non-null selects: the first becomes the base, the second wraps it in a
	 * SQLSelectUnion, and later ones are appended to that union. A single non-null select is
	 * returned unchanged, and all nulls give null. Example: (main, null, user) gives a union of
	 * main and user.
	 */
	private static SQLSelect unionAll(SQLSelect... selects) {
		SQLSelect select = null;
		for (int i=0; i<selects.length; i++) {
			if (selects[i]!=null) {
				if (select==null) {
					select = selects[i];
				} else  {
					// Wrapping happens once; after that, the instanceof check sends every further
					// select to the same union.
					if (select instanceof SQLSelectUnion) {
						((SQLSelectUnion)select).addSelect(selects[i]);
					} else {
						select = new SQLSelectUnion(select,true);
						((SQLSelectUnion)select).addSelect(selects[i]);
					}
				}
			}
		}
		return select;
	}

}
