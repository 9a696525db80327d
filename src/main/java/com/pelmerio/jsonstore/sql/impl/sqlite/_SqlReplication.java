/*
 * Builds and runs the SQLite statements that replication uses to find what to send and to record
 * when it last ran. The REP table holds one last-replication time per type, remote, profile and
 * instance id. composeDataChangeList, composeUserChangeList and readDataChangeCount assemble
 * SELECTs over the DOC, STU and USR tables, filtered by date window, replica id and the profile's
 * stores, ids, formula and reader security. The two composeTarget methods prepare statements with
 * named parameters that look up one document on the receiving side. The two nested entry classes
 * turn one row of these result sets into change objects, so their column order must match the
 * SELECT lists built here.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.ReplicationProfile;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry;
import com.pelmerio.jsonstore.sql.query.SqlQuery;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Replication SQL queries implementation.
 * 
 */
public class _SqlReplication {
	
    //
    // The DataChangeEntry implementation.
    //
    public static class DataChangeEntry extends DocumentDataChangeEntry {
        /**
         * Reads columns by position, so it relies on the fixed 13-column layout of
         * composeDataChangeList and composeTargetDataChangeStatement. Column 1 is 0 for rows from
         * the DOC table and 1 for rows from the STU table, which makes the stub flag. Column 2 is
         * UR.DOCID when the unreachable check is on, and it is null when the outer join found no
         * matching document, so a null there marks the change unreachable. Without the check,
         * column 2 is the constant 1 and the flag is always false.
         */
        public DataChangeEntry(SqlResultSet rs, String replicaId) throws JsonException {
            super(
                    (rs.getShort(1)!=0), // stub
                    rs.get(2)==null,     // unreachable
                    rs.getString(3),     // instance id
                    rs.getString(4),     // store id
                    rs.getString(5),     // unid
                    replicaId,            // repId
                    rs.getInt(6),        // sequence id
                    rs.getInt(7),        // update id
                    rs.getLong(8),       // updated
                    rs.getLong(9),       // created
                    rs.getString(10),    // created by
                    rs.getLong(11),      // modified
                    rs.getString(12),    // modified by
                    rs.getString(13));   // changes
        }
    }

    //
    // The DocumentUserChangeEntry implementation.
    //
    public static class UserChangeEntry extends DocumentUserChangeEntry {
        /**
         * Column order matches the 12-column SELECT in composeUserChangeList and
         * composeTargetUserChangeList, and replicaId is passed in separately. The read and share
         * flags become booleans only when their stored integer is greater than zero, while the
         * rate value is passed on as a plain integer.
         */
        public UserChangeEntry(SqlResultSet rs, String replicaId) throws JsonException {
            super(
                    rs.getString(1),   // instance id
                    rs.getString(2),   // store id
                    rs.getString(3),   // unid
                    replicaId,         // repId
                    rs.getLong(4),     // updated
                    rs.getLong(5),     // modified
                    rs.getString(6),   // username
                    rs.getLong(7),     // readTs
                    rs.getInt(8)>0,    // readF
                    rs.getLong(9),     // rateTs
                    rs.getInt(10),     // rateF
                    rs.getLong(11),    // shareTs
                    rs.getInt(12)>0);  // shareF
        }
    }

    
	//--------------------------------------------------------------------------
	// Replication Dates Management
	//--------------------------------------------------------------------------

	public static long sqlGetReplicationDate(DatabaseImpl db, String type, String remote, String profile) throws JsonException {
		// A null profile is stored as an empty string, as in the set and delete methods, so a null
		// and an empty profile map to the same REP row.
		if(profile==null) {
			profile="";
		}
        
        String repTbName = SqliteUtils.sqlTableName(db, "REP");
        String sql = new StringBuilder("SELECT LASTREP FROM ")
            .append(repTbName)
            .append(" WHERE TYPE=? AND REMOTE=? AND PROFILE=? AND INSTID=?")
            .toString();
		// The lookup key is type, remote, profile and the database's instance id, so each instance
		// keeps its own dates in a shared table.
		SqlResultSet rs = db.getSession().getConnection().executeQuery(sql, new Object[]{type,remote,profile,db.getInstanceId()});
		try {
			// No row for this key yet means replication never ran, which is reported as 0.
			if(!rs.next()) {
				return 0;
			}
			return rs.getLong(1);
		} finally {
			rs.close();
		}
	}
	
	/**
	 * Works as an upsert: it updates the existing REP row and inserts one only if the update
	 * changed no rows. Both steps run in one session transaction, and the commit is reached only
	 * if neither statement throws.
	 */
	public static void sqlSetReplicationDate(DatabaseImpl db, String type, String remote, String profile, long date) throws JsonException {
		if(profile==null) {
			profile="";
		}
        
        String repTbName = SqliteUtils.sqlTableName(db, "REP");
		SessionImpl session = db.getSession();
		session.startTransaction();
		try {
			int updated = 0;
			
	        String sql1 = new StringBuilder("UPDATE ")
	            .append(repTbName)
	            .append(" SET LASTREP=? WHERE TYPE=? AND REMOTE=? AND PROFILE=? AND INSTID=?")
	            .toString();
			updated = session.getConnection().executeUpdate(sql1, new Object[]{date,type,remote,profile,db.getInstanceId()});
			// Zero rows updated means no row exists yet for this key, for example on the first
			// replication to a remote.
			if(updated==0) {
		        String sql2 = new StringBuilder("INSERT INTO ")
		            .append(repTbName)
		            .append(" (TYPE,REMOTE,PROFILE,INSTID,LASTREP) VALUES(?,?,?,?,?)")
		            .toString();
				updated = session.getConnection().executeUpdate(sql2, new Object[]{type,remote,profile,db.getInstanceId(),date});
			}
			// endTransaction in the finally block runs on both the success and the failure path,
			// so the session never stays inside this transaction.
			session.commitTransaction();
		} finally {
			session.endTransaction();
		}
	}
	
	/**
	 * Removes every stored replication date of the current instance, whatever the type, remote or
	 * profile, and returns the affected row count reported by executeUpdate.
	 */
	public static int sqlDeleteAllReplicationDate(DatabaseImpl db) throws JsonException {
        String repTbName = SqliteUtils.sqlTableName(db, "REP");
		SessionImpl session = db.getSession();
		String sql = new StringBuilder("DELETE FROM ")
		    .append(repTbName)
		    .append(" WHERE INSTID=?")
		    .toString();
		List<Object> params = new ArrayList<Object>();
		params.add(db.getInstanceId());
		int updated = session.getConnection().executeUpdate(sql, new Object[]{params});
		return updated;
	}
	
	/**
	 * Deletes the single REP row for one type, remote and profile key. The null profile is
	 * normalized before the WHERE clause is built, so it matches rows written by
	 * sqlSetReplicationDate.
	 */
	public static int sqlDeleteReplicationDate(DatabaseImpl db, String type, String remote, String profile) throws JsonException {
        String repTbName = SqliteUtils.sqlTableName(db, "REP");
        SessionImpl session = db.getSession();
		
		if(profile==null) {
			profile="";
		}
		
		// Each condition is appended together with its parameter, so the ? placeholders and the
		// params list stay in the same order.
		String sql = new StringBuilder("DELETE FROM ").append(repTbName).append(" WHERE ").toString();
		List<Object> params = new ArrayList<Object>();

		sql = new StringBuilder(sql).append(" TYPE=?").toString();
		params.add(type);
		sql = new StringBuilder(sql).append(" AND REMOTE=?").toString();
		params.add(remote);
		sql = new StringBuilder(sql).append(" AND PROFILE=?").toString();
		params.add(profile);
		sql = new StringBuilder(sql).append(" AND INSTID=?").toString();
		params.add(db.getInstanceId());
		
		int updated = session.getConnection().executeUpdate(sql, new Object[]{params});
		return updated;
	}	
	
	//--------------------------------------------------------------------------
	// Replication Documents Selection Queries Management
	//--------------------------------------------------------------------------
	
    /** 
     * Compose the list of changes function. 
     * This function creates a list of changes that is needed by the documents to apply the whole sequence of changes
     * @param connection the connection used to execute the query
     * @param options the replication options
     * @param database Database instance
     * @param startDate Start date. If &lt;=0 the information is ignored
     * @param endDate End date. If &lt;=0 the information is ignored
     * @param repId Replica ID exclusion. Only the changes from other replicas are returned
     * @return the result set with the changes
     */
	public static SqlResultSet composeDataChangeList(SqlConnection connection, ReplicationOptions options, DatabaseImpl database, long startDate, long endDate, String repId) throws JsonException {
        // Builds a UNION ALL of live documents (column 1 = 0) and deletion stubs (column 1 = 1),
        // sorted by update date. Parameters are collected in one list in the same order as the ?
        // markers appear in the final text, first the main select and then the stub select, so
        // adding a condition in a different order would shift every later binding.
        ReplicationProfile profile = options.getProfile();
        List<Object> params = new ArrayList<Object>();

		String where;
	    // A result of 0 means the profile sets no start time or interval, and then no MDATE
	    // condition is added.
	    long minModDate = findMinModDate(profile);
		boolean hasFormula = (profile!=null) && StringUtil.isNotEmpty(profile.getSelectFormula());
		boolean hasSecurity = database.hasDocumentReaderSecurity();

		// With the sync-master option, the profile conditions apply to the master document joined
		// as SM rather than to D itself.
		boolean SYNC_MASTER_COND = isSyncMasterCond(database, profile);
		// Formula and reader security are the filters that can hide a document, and they trigger
		// the unreachable detection below.
		boolean CHECK_UNREACHABLE = hasFormula || hasSecurity;
        
        String docTableName = SqliteUtils.sqlTableName(database, "DOC");
        String stubTableName = SqliteUtils.sqlTableName(database, "STU");
		String condTable = "D";		// Alias of the table where the condition fields are accessed
		String condJoin = null;		// Join part related to the condTable
		String smJoin = null;		// Join part related to the SM alias
		// The inner join keeps only documents whose SMSTOREID/SMUNID pair points at an existing
		// document, and condTable moves the profile conditions to that joined row.
		if(SYNC_MASTER_COND) {
			smJoin = new StringBuilder(" INNER JOIN ").append(docTableName).append(" SM ON (D.SMSTOREID=SM.STOREID) AND (D.SMUNID=SM.UNID)").toString();
			condTable = "SM";
		}
		
		String selectMain;
		// The LEFT OUTER JOIN with UR keeps every candidate row. The formula and security
		// conditions go into its ON clause, so a document that fails them still comes back, but
		// with UR.DOCID null, which DataChangeEntry reads as unreachable.
		if(CHECK_UNREACHABLE) {
			condJoin = new StringBuilder(" LEFT OUTER JOIN ").append(docTableName).append(" UR ON (").append(condTable).append(".DOCID=UR.DOCID)").toString();
			condTable = "UR";
			selectMain = new StringBuilder("SELECT 0,UR.DOCID,D.INSTID,D.STOREID,D.UNID,D.SEQID,D.UPDID,D.UDATE,D.CDATE,D.CUSER,D.MDATE,D.MUSER,D.CHANGES FROM ").append(docTableName).append(" D").toString();
		} else {
			// The unreachable computation is not required
			selectMain = new StringBuilder("SELECT 0,1,D.INSTID,D.STOREID,D.UNID,D.SEQID,D.UPDID,D.UDATE,D.CDATE,D.CUSER,D.MDATE,D.MUSER,D.CHANGES FROM ").append(docTableName).append(" D").toString();
		}
		
		// Compose the main select
		where = "D.INSTID=?";
		// The instance id is always the first bound parameter of the main select.
		params.add(database.getInstanceId());
		// An empty or null repId adds no condition, so the changes of every replica are returned.
		if(StringUtil.isNotEmpty(repId)) {
			where = new StringBuilder(where).append(" AND D.REPID<>?").toString();
			params.add(repId);
		}
		where = new StringBuilder(where).append(" AND ").append(SqliteUtils.condNotIn("D.STOREID", database.getDatabaseDef().getLocalStores())).toString();
		// The window is half-open: startDate is included and endDate is excluded, so back-to-back
		// calls such as [t0,t1) and [t1,t2) never return a change twice.
		if(startDate>0) {
			where = new StringBuilder(where).append(" AND D.UDATE>=?").toString();
			params.add(startDate);
		}
		if(endDate>0) {
			where = new StringBuilder(where).append(" AND D.UDATE<?").toString();
			params.add(endDate);
		}
		// This filters on the modification date of condTable, which is D, SM or UR depending on
		// the options above.
		if(minModDate>0) {
			where = new StringBuilder(where).append(" AND ").append(condTable).append(".MDATE>=?").toString();
			params.add(minModDate);
		}
		where = SqliteUtils.sqlAddCondAnd(where, createProfileStoreCond(condTable, profile));
		where = SqliteUtils.sqlAddCondAnd(where, createProfileIdCond(condTable, profile));
		// When the unreachable join exists, the formula goes into its ON clause instead of WHERE,
		// so failing documents are flagged rather than dropped.
		if(hasFormula) {
			if(condJoin!=null) {
				condJoin = SqliteUtils.sqlAddCondAnd(condJoin, createProfileFormulaCond(condTable, profile, database));
			} else {
				where = SqliteUtils.sqlAddCondAnd(where, createProfileFormulaCond(condTable, profile, database));
			}
		}
		// Security is always evaluated on D, the changed document itself, even when the other
		// profile conditions use SM or UR.
		if(hasSecurity) {
			String sec = _SqlSecurity.sqlAccessCondition(database, null, "D");
			if(condJoin!=null) {
				condJoin = SqliteUtils.sqlAddCondAnd(condJoin, sec);
			} else {
				where = SqliteUtils.sqlAddCondAnd(where, sec);
			}
		}
		
		// The joins must come before WHERE, and an absent join adds nothing.
		selectMain = new StringBuilder(selectMain)
			.append(smJoin!=null ? smJoin : "")
			.append(condJoin!=null ? condJoin : "")
			.append(" WHERE ")
			.append(where)
			.toString();
		
        String selectStub = null;
        // Deletion stubs are included unless a profile turns deletions off, and a null profile
        // counts as including them.
        if(profile==null || !profile.isDisableDeletions()) {
    		// The stub select pads the columns a stub lacks with constants (0 for the creation
    		// date, empty strings for the users), so both halves of the UNION ALL have the same 13
    		// columns.
    		selectStub = new StringBuilder("SELECT 1,1,S.INSTID,S.STOREID,S.UNID,S.SEQID,S.UPDID,S.UDATE,0,'',S.MDATE,'',S.CHANGES FROM ").append(stubTableName).append(" S WHERE").toString();
    		selectStub = new StringBuilder(selectStub).append(" S.INSTID=?").toString();
    		// The stub parameters follow all main-select parameters because the stub select comes
    		// after the main one in the union.
    		params.add(database.getInstanceId());
    		if(startDate>0) {
    			selectStub = SqliteUtils.addSqlCondition(selectStub, "S.UDATE>=?");
    			params.add(startDate);
    		}
    		if(endDate>0) {
    			selectStub = SqliteUtils.addSqlCondition(selectStub, "S.UDATE<?");
    			params.add(endDate);
    		}
    		if(StringUtil.isNotEmpty(repId)) {
    			selectStub = SqliteUtils.addSqlCondition(selectStub, "S.REPID<>?");
    			params.add(repId);
    		}
    		selectStub = SqliteUtils.addSqlCondition(selectStub, createProfileStoreCond("S", profile));
        }
		
		// With deletions off, selectStub is null and the query is just the main select.
		String sql = unionAll(selectMain, selectStub);
		// ORDER BY over a compound SELECT in SQLite must name an output column, so it uses the
		// bare UDATE column. A single select can use the qualified D.UDATE.
		sql = SqliteUtils.addOrderBy(sql, selectStub!=null ? "UDATE" : "D.UDATE");

		return connection.executeQuery(sql, new Object[]{params});
	}
	
    /**
     * Compose the list of user changes. 
     * This function creates a list of changes that are needed by the documents to apply the whole sequence of changes
     * @param connection the connection used to execute the query
     * @param options the replication options
     * @param database Database instance
     * @param startDate Start date. If &lt;=0 the information is ignored
     * @param endDate End date. If &lt;=0 the information is ignored
     * @param repId Replica ID exclusion. Only the changes from other replicas are returned
     * @return the result set with the user changes
     */
	public static SqlResultSet composeUserChangeList(SqlConnection connection, ReplicationOptions options, DatabaseImpl database, long startDate, long endDate, String repId) throws JsonException {
	    // Same filtering rules as composeDataChangeList, but each row is a user change from the
	    // USR table joined to its document. There is no stub union and no unreachable flag:
	    // formula and security sit in WHERE, so documents that fail them are simply left out.
	    ReplicationProfile profile = options.getProfile();
        List<Object> params = new ArrayList<Object>();

        String where;
	    long minModDate = findMinModDate(profile);
		boolean hasFormula = (profile!=null) && StringUtil.isNotEmpty(profile.getSelectFormula());
		boolean hasSecurity = database.hasDocumentReaderSecurity();

		boolean SYNC_MASTER_COND = isSyncMasterCond(database, profile);
        
        String docTableName = SqliteUtils.sqlTableName(database, "DOC");
        String usrTableName = SqliteUtils.sqlTableName(database, "USR");
		String condTable = "D";		// Alias of the table where the condition fields are accessed
		String selectMain = null;
		// The sync-master variant adds the SM join between D and U, and the profile conditions
		// then read from SM.
		if(SYNC_MASTER_COND) {
			condTable = "SM";
			selectMain = new StringBuilder("SELECT D.INSTID,D.STOREID,D.UNID,U.UDATE,U.MDATE,U.USRNAME,U.READTS,U.READF,U.RATETS,U.RATEF,U.SHARETS,U.SHAREF FROM ")
			    .append(docTableName)
			    .append(" D")
			    .append(" INNER JOIN ").append(docTableName).append(" SM ON (D.SMSTOREID=SM.STOREID) AND (D.SMUNID=SM.UNID)")
			    .append(" INNER JOIN ").append(usrTableName).append(" U ON D.DOCID=U.DOCID")
			    .toString();
		} else {
			selectMain = new StringBuilder("SELECT D.INSTID,D.STOREID,D.UNID,U.UDATE,U.MDATE,U.USRNAME,U.READTS,U.READF,U.RATETS,U.RATEF,U.SHARETS,U.SHAREF FROM ")
	            .append(docTableName)
	            .append(" D")
	            .append(" INNER JOIN ").append(usrTableName).append(" U ON D.DOCID=U.DOCID")
	            .toString();
		}
		
		// Compose the main select
		where = "D.INSTID=?";
		params.add(database.getInstanceId());
		if(StringUtil.isNotEmpty(repId)) {
			where = new StringBuilder(where).append(" AND D.REPID<>?").toString();
			params.add(repId);
		}

		where = new StringBuilder(where).append(" AND ").append(SqliteUtils.condNotIn("D.STOREID", database.getDatabaseDef().getLocalStores())).toString();
		// The date window here uses U.UDATE, the time of the user change, not the document's
		// update date.
		if(startDate>0) {
			where = new StringBuilder(where).append(" AND U.UDATE>=?").toString();
			params.add(startDate);
		}
		if(endDate>0) {
			where = new StringBuilder(where).append(" AND U.UDATE<?").toString();
			params.add(endDate);
		}
		if(minModDate>0) {
			where = new StringBuilder(where).append(" AND ").append(condTable).append(".MDATE>=?").toString();
			params.add(minModDate);
		}
		
		where = SqliteUtils.sqlAddCondAnd(where, createProfileStoreCond(condTable, profile));
		where = SqliteUtils.sqlAddCondAnd(where, createProfileIdCond(condTable, profile));

		// The formula is always placed in WHERE here, because this query has no outer join that
		// could carry it.
		if(hasFormula) {
			where = SqliteUtils.sqlAddCondAnd(where, createProfileFormulaCond(condTable, profile, database));
		}
		
		if(hasSecurity) {
			String sec = _SqlSecurity.sqlAccessCondition(database, null, "D");
			where = SqliteUtils.sqlAddCondAnd(where, sec);
		}
		
		selectMain = new StringBuilder(selectMain)
			.append(" WHERE ")
			.append(where)
			.toString();
			
        // Add the order by clause
		selectMain = SqliteUtils.addOrderBy(selectMain, "U.UDATE");
		// The rows come back ordered by U.UDATE, as added on the line above, and match the column
		// layout that UserChangeEntry reads.
		return connection.executeQuery(selectMain, new Object[]{params});
	}
	
    /**
     * Get the number of changes to replicate. 
     * This function counts the document, deletion and user changes matching the options.
     * @param options the replication options
     * @param database source database
     * @param startDate start date or 0 to select all the available changes
     * @param endDate end date or 0 to select all the available changes
     * @param repId replica ID to ignore (if specified)
     */
	public static int readDataChangeCount(ReplicationOptions options, DatabaseImpl database, long startDate, long endDate, String repId) throws JsonException {
        // Counts document changes, deletion stubs and user changes with up to three count(*)
        // selects joined by UNION ALL and adds up their rows. All placeholders share one params
        // list, which is filled in the same order as the three selects appear.
        ReplicationProfile profile = options.getProfile();
        List<Object> params = new ArrayList<Object>();

        String where;
        String sql;
	    long minModDate = findMinModDate(profile);
		boolean hasFormula = (profile!=null) && StringUtil.isNotEmpty(profile.getSelectFormula());
		boolean hasSecurity = database.hasDocumentReaderSecurity();

		boolean SYNC_MASTER_COND = isSyncMasterCond(database, profile);
        
        SessionImpl session = database.getSession();
        
        String docTableName = SqliteUtils.sqlTableName(database, "DOC");
        String stubTableName = SqliteUtils.sqlTableName(database, "STU");
        String usrTableName = SqliteUtils.sqlTableName(database, "USR");
		String condTable = "D";		// Alias of the table where the condition fields are accessed
		String selectMain;
		// The sync-master join is repeated here so the count matches the rows
		// composeDataChangeList would filter on SM.
		if(SYNC_MASTER_COND) {
			selectMain = new StringBuilder("SELECT count(*) FROM ")
			    .append(docTableName)
			    .append(" D")
                .append(" INNER JOIN ").append(docTableName).append(" SM ON (D.SMSTOREID=SM.STOREID) AND (D.SMUNID=SM.UNID)")
                .toString();
			condTable = "SM";
		} else {
			selectMain = new StringBuilder("SELECT count(*) FROM ").append(docTableName).append(" D").toString();
		}
		
		// Compose the main select
		where = "D.INSTID=?";
		params.add(database.getInstanceId());
		if(StringUtil.isNotEmpty(repId)) {
			where = new StringBuilder(where).append(" AND D.REPID<>?").toString();
			params.add(repId);
		}
		
		where = new StringBuilder(where).append(" AND ").append(SqliteUtils.condNotIn("D.STOREID", database.getDatabaseDef().getLocalStores())).toString();
		if(startDate>0) {
			where = new StringBuilder(where).append(" AND D.UDATE>=?").toString();
			params.add(startDate);
		}
		if(endDate>0) {
			where = new StringBuilder(where).append(" AND D.UDATE<?").toString();
			params.add(endDate);
		}
		if(minModDate>0) {
			where = new StringBuilder(where).append(" AND ").append(condTable).append(".MDATE>=?").toString();
			params.add(minModDate);
		}
		where = SqliteUtils.sqlAddCondAnd(where, createProfileStoreCond(condTable, profile));
		where = SqliteUtils.sqlAddCondAnd(where, createProfileIdCond(condTable, profile));
		selectMain = new StringBuilder(selectMain)
			.append(" WHERE ")
			.append(where)
			.toString();
		
		String selectStub = null;
		// The stub count is left out when the profile turns deletions off.
		if(profile==null || !profile.isDisableDeletions()) {
			selectStub = new StringBuilder("SELECT count(*) FROM ").append(stubTableName).append(" S WHERE").toString();
			selectStub = new StringBuilder(selectStub).append(" S.INSTID=?").toString();
			params.add(database.getInstanceId());
			if(startDate>0) {
				selectStub = SqliteUtils.addSqlCondition(selectStub, "S.UDATE>=?");
				params.add(startDate);
			}
			if(endDate>0) {
				selectStub = SqliteUtils.addSqlCondition(selectStub, "S.UDATE<?");
				params.add(endDate);
			}
			if(StringUtil.isNotEmpty(repId)) {
				selectStub = SqliteUtils.addSqlCondition(selectStub, "S.REPID<>?");
				params.add(repId);
			}
			selectStub = SqliteUtils.addSqlCondition(selectStub, createProfileStoreCond("S", profile));
		}
		
		String selectUser = null;
		// The user-change count is skipped when the profile turns social data off, and a null
		// profile keeps it.
		if(profile==null || !profile.isDisableSocial()) {
			if(SYNC_MASTER_COND) {
				selectUser = new StringBuilder("SELECT count(*) FROM ")
				    .append(docTableName)
				    .append(" D")
	                .append(" INNER JOIN ").append(docTableName).append(" SM ON (D.SMSTOREID=SM.STOREID) AND (D.SMUNID=SM.UNID)")
	                .append(" INNER JOIN ").append(usrTableName).append(" U ON D.DOCID=U.DOCID WHERE ")
	                .append(SqliteUtils.condNotIn("D.STOREID", database.getDatabaseDef().getLocalStores()))
	                .toString();
			} else {
				selectUser = new StringBuilder("SELECT count(*) FROM ")
	                .append(docTableName)
	                .append(" D")
	                .append(" INNER JOIN ").append(usrTableName).append(" U ON D.DOCID=U.DOCID WHERE ")
	                .append(SqliteUtils.condNotIn("D.STOREID", database.getDatabaseDef().getLocalStores()))
	                .toString();
			}
			
			// Add the conditions on the transaction
			selectUser = new StringBuilder(selectUser).append(" AND D.INSTID=?").toString();
			// In this select the instance-id parameter comes after the store exclusion, because
			// that condition has no parameter and was already placed right after WHERE.
			params.add(database.getInstanceId());
			if(startDate>0) {
				selectUser = new StringBuilder(selectUser).append(" AND U.UDATE>=?").toString();
				params.add(startDate);
			}
			if(endDate>0) {
				selectUser = new StringBuilder(selectUser).append(" AND U.UDATE<?").toString();
				params.add(endDate);
			}
			if(minModDate>0) {
				selectUser = new StringBuilder(selectUser).append(" AND U.MDATE>=?").toString();
				params.add(minModDate);
			}
			
			// Add the conditions on the replica id
			if(StringUtil.isNotEmpty(repId)) {
				// The replica exclusion checks the REPID of the user row U, not of the document.
				selectUser = new StringBuilder(selectUser).append(" AND U.REPID<>?").toString();
				params.add(repId);
			}
			
			// Add the conditions on the store and the ids
			selectUser = SqliteUtils.addSqlCondition(selectUser, createProfileStoreCond("D", profile));
			selectUser = SqliteUtils.addSqlCondition(selectUser, createProfileIdCond("D", profile));
			
			// Add the security and formula
			if(hasFormula) {
				selectUser = SqliteUtils.addSqlCondition(selectUser, createProfileFormulaCond("D", profile, database));
			}
			if(hasSecurity) {
				// The security text is appended to this select through the helper, and the
				// matching parameters, if any, are not added to params by this method.
				selectUser = _SqlSecurity.sqlAppendAccessCondition(selectUser, database, null, "D");
			}
		}
		
		// UNION ALL rather than UNION matters: if two selects returned the same count, UNION would
		// merge them into one row and the total would be too small.
		String sql2 = unionAll(selectMain, selectStub);
		sql = unionAll(sql2, selectUser);
		
        // Each select in the union returns one row, so with all three present the loop adds three
        // counts, for example 10 + 2 + 5 = 17.
        SqlResultSet rs = session.getConnection().executeQuery(sql, new Object[]{params});
		try {
			int count = 0;
			while(rs.next()) {
				count += rs.getInt(1);
			}
			return count;
		} finally {
			rs.close();
		}
	}
	
	/**
	 * Prepares a lookup of one document by the named parameters :instid, :storeid and :unid, in
	 * the same 13-column layout as composeDataChangeList. The live select always reports column 2
	 * as 1, so rows from it are never marked unreachable. The stub half reuses the same parameter
	 * names, so one binding fills both halves.
	 */
	public static SqlStatement composeTargetDataChangeStatement(ReplicationOptions options, DatabaseImpl database) throws JsonException {
        ReplicationProfile profile = options.getProfile();
        String selectMain;
        
        String docTableName = SqliteUtils.sqlTableName(database, "DOC");
        String stubTableName = SqliteUtils.sqlTableName(database, "STU");
        SessionImpl session = database.getSession();
        
        // Compose the main select
		selectMain = new StringBuilder("SELECT 0,1,INSTID,STOREID,UNID,SEQID,UPDID,UDATE,CDATE,CUSER,MDATE,MUSER,CHANGES FROM ")
		    .append(docTableName)
		    .append(" D WHERE INSTID=:instid AND STOREID=:storeid AND UNID=:unid")
		    .toString();
		// Reader security limits the live document branch only; the stub branch has no access
		// condition.
		if(database.hasDocumentReaderSecurity()) {
			selectMain = _SqlSecurity.sqlAppendAccessCondition(selectMain, database, null, "D");
		}

		// Check the profile to see if the deletion must be added to the replication process 
		String selectStub = null;
		if(profile==null || !profile.isDisableDeletions()) {
			selectStub = new StringBuilder("SELECT 1,1,INSTID,STOREID,UNID,SEQID,UPDID,UDATE,0,'',MDATE,'',CHANGES FROM ")
			    .append(stubTableName)
			    .append(" S WHERE INSTID=:instid AND STOREID=:storeid AND UNID=:unid")
			    .toString();
		}
		
		// With deletions off, only the document select is prepared.
		String sql = unionAll(selectMain, selectStub);
		
		return session.getConnection().prepareStatement(sql, 0);
	}
    
    /**
     * Prepare the query user changes. 
     * This function creates a list of changes that are needed by the documents to apply the whole sequence of changes
     * @param options the replication options
     * @param database Database instance
     */
	public static SqlStatement composeTargetUserChangeList(ReplicationOptions options, DatabaseImpl database) throws JsonException {
        // Prepares a lookup of one user's change row for one document, bound by :instid, :storeid,
        // :unid and :username, with the same column layout as composeUserChangeList.
        String docTableName = SqliteUtils.sqlTableName(database, "DOC");
        String usrTableName = SqliteUtils.sqlTableName(database, "USR");
        SessionImpl session = database.getSession();

	    String selectMain;
	    selectMain = new StringBuilder("SELECT D.INSTID,D.STOREID,D.UNID,U.UDATE,U.MDATE,U.USRNAME,U.READTS,U.READF,U.RATETS,U.RATEF,U.SHARETS,U.SHAREF FROM ")
	    .append(docTableName).append(" D INNER JOIN ").append(usrTableName).append(" U ON D.DOCID=U.DOCID WHERE ")
	    .append("INSTID=:instid AND STOREID=:storeid AND UNID=:unid AND USRNAME=:username")
	    .toString();

    	// With reader security, the access condition on D is appended after the named-parameter
    	// conditions.
    	if(database.hasDocumentReaderSecurity()) {
    		selectMain = _SqlSecurity.sqlAppendAccessCondition(selectMain, database, null, "D");
    	}
		return session.getConnection().prepareStatement(selectMain, 0);
	}
    	
	
	
	
	//--------------------------------------------------------------------------
	// Profiling
	
	/**
	 * Checks if the profile requests the sync master condition.
	 */
	private static boolean isSyncMasterCond(DatabaseImpl database, ReplicationProfile profile) {
		// Only the lowest bit of the profile options selects the sync-master mode, for example
		// options 3 gives true and options 2 gives false.
		if(profile==null || (profile.getOptions()&1)==0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Creates the store condition.
	 */
	private static String createProfileStoreCond(String tbPrefix, ReplicationProfile profile) {
		// Returns null for a null profile and an empty string for a profile with no store lists,
		// so callers get either a condition or nothing to add.
		if(profile!=null) {
			StringBuilder b = new StringBuilder();
			
			String[] stores = profile.getSelectStores();
			// An include list takes priority: when it has entries, the exclude list is ignored.
			// For example, stores {"a","b"} with prefix D give (D.STOREID=='a' OR D.STOREID=='b').
			if(stores!=null && stores.length>0) {
				b.append('(');
				for(int i=0; i<stores.length; i++) {
					if(i>0) {
						b.append(" OR ");
					}
					b	.append(tbPrefix).append(".STOREID=='")
						.append(sqlEscape(stores[i]))
						.append('\'');
				}
				b.append(')');
				return b.toString();
			}

			// The excluded stores are joined with AND, for example {"x","y"} gives (S.STOREID<>'x'
			// AND S.STOREID<>'y').
			String[] excludedStores = profile.getExcludedStores();
			if(excludedStores!=null && excludedStores.length>0) {
				b.append('(');
				for(int i=0; i<excludedStores.length; i++) {
					if(i>0) {
						b.append(" AND ");
					}
					b	.append(tbPrefix).append(".STOREID<>'")
						.append(sqlEscape(excludedStores[i]))
						.append('\'');
				}
				b.append(')');
			}
			
			return b.toString();
		}
		return null;
	}
	
	/**
	 * Creates the ID condition.
	 */
	private static String createProfileIdCond(String tbPrefix, ReplicationProfile profile) {
		// Builds an OR of UNID patterns, for example ids {"doc*","a?"} with prefix D give (D.UNID
		// LIKE 'doc%' OR D.UNID LIKE 'a_'). A null profile gives null and a profile without ids
		// gives an empty string.
		if(profile!=null) {
			StringBuilder b = new StringBuilder();
			String[] ids = profile.getSelectIds();
			if(ids!=null && ids.length>0) {
				b.append('(');

				for(int i=0; i<ids.length; i++) {
					String id = ids[i];
					if(i>0) {
						b.append(" OR ");
					}
					b.append(tbPrefix).append(".UNID");
					// likeParam returns the id itself when it has no wildcard, so the value is
					// always escaped before it is placed in the literal.
					String likeParam = likeParam(id);
					if(likeParam!=null) {
						b	.append(" LIKE '")
							.append(sqlEscape(likeParam))
							.append("'");
					} else {
						b	.append("=='")
							.append(sqlEscape(id))
							.append("'");
					}
				}
				b.append(')');
			}
			return b.toString();
		}
		return null;
	}

	/**
	 * Escapes the single quotes of a value inserted in a SQL string literal.
	 */
	private static String sqlEscape(String s) {
		// Doubling the quote keeps a value inside its SQL string literal, for example O'Neil
		// becomes O''Neil, and null stays null.
		return s!=null ? s.replace("'", "''") : null;
	}

	/**
	 * Convert this ID to a like parameter.
	 * 
	 * <p>The wildcard characters supported are converted to SQL <code>like</code> characters.</p>
	 */
	private static String likeParam(String s) {
		// The builder is created only at the first wildcard, and the text before it is copied
		// then, so an id with no wildcard costs no allocation.
		StringBuilder b = null;
		int len = s.length();
		for(int i=0; i<len; i++) {
			char c = s.charAt(i);
			// ? matches exactly one character and becomes the SQL _ wildcard, for example ab?d
			// gives ab_d.
			if(c=='?') {
				if(b==null) {
					b = new StringBuilder(len);
					if(i>0) {
						b.append(s.substring(0,i));
					}
				}
				b.append('_');
			} else if(c=='*') {
				if(b==null) {
					b = new StringBuilder(len);
					if(i>0) {
						b.append(s.substring(0,i));
					}
				}
				b.append('%');
			} else {
				if(b!=null) {
					b.append(c);
				}
			}
		}
		
		// Without a wildcard, the original string instance is returned unchanged.
		return b!=null ? b.toString() : s;
	}

	/**
	 * Creates the formula condition.
	 */
	private static String createProfileFormulaCond(String tbPrefix, ReplicationProfile profile, DatabaseImpl database) throws JsonException {
		// Compiles the profile's select formula into SQL text with the same query engine as normal
		// queries, as an anonymous subclass whose table alias and JSON field prefix are both
		// tbPrefix. The result then reads fields from whichever alias the caller chose (D, SM or
		// UR).
		if(profile!=null && StringUtil.isNotEmpty(profile.getSelectFormula())) {
			SqlQuery query = new SqlQueryImpl(profile.getSelectFormula(), database, null, 0, null) {
                @Override
                protected String getMainTableAlias() throws JsonException{
                    return tbPrefix; // "D"... : see the method parameter
                }
                @Override
                protected String getJsonFieldPrefix() throws JsonException{
                    return tbPrefix; // "D"... : see the method parameter
                }
            };
            // The parameter prefix is cleared before getSql is called, so the prefix setting
            // applies when the SQL text is generated.
            query.setParamPrefix(null);
            
		    String sql = query.getSql();
			return sql;
		}
		return null;
	}

	/**
	 * Find the min modification date.
	 */
	private static long findMinModDate(ReplicationProfile profile) {
		// Returns the later of the profile's absolute start time and now minus its start interval,
		// or 0 when neither is positive.
		long startDate = 0;
		if(profile!=null) {
			{
				long startTime = profile.getStartTime();
				if(startTime>0) {
					startDate = Math.max(startDate, startTime);
				}
			}
			{
				long startInterval = profile.getStartInterval();
				if(startInterval>0) {
					// The interval is subtracted from currentTimeMillis, so it is in milliseconds.
					// For example, an interval of 86400000 keeps documents modified in the last
					// day.
					long d = System.currentTimeMillis() - startInterval;
					startDate = Math.max(startDate, d);
				}
			}
		}
		return startDate;
	}
	
	//--------------------------------------------------------------------------
	// Utility Functions
	//--------------------------------------------------------------------------
	
	private static String unionAll(String... selects) {
		// Joins the non-null selects with UNION ALL in argument order and returns null if all are
		// null. For example (A, null, C) gives "A UNION ALL C", and (A, null) gives A unchanged.
		String select = null;
		for (int i = 0; i < selects.length; i++) {
			if(selects[i]==null) {
				continue;
			}
			if(select==null) {
				select = selects[i];
			} else {
				select = new StringBuilder(select).append(" UNION ALL ").append(selects[i]).toString();
			}
		}
		return select;
	}

}
