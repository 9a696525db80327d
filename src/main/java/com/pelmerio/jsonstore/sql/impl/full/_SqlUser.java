/*
 * Stores and reads each user's per-document social data in the database's user table, with one row
 * per document and user holding a share flag, a read flag and a rating, each with its own
 * timestamp column. Public methods either take a UNID, which they resolve to a numeric document id
 * and forward, or take the id directly. Reads go through readRecord for one user's value or
 * readRecordAgg for an aggregate over all users of a document. Writes go through update, which
 * resolves and authorizes the user, tries an UPDATE of the existing row and falls back to an
 * INSERT; the caller then refreshes the document's social indexes when the store enables them.
 * updateUserChangeEntry applies a replicated entry by writing all three values at once in the same
 * update-then-insert order.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Base;
import com.pelmerio.jsonstore.DatabaseACL;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;
import com.pelmerio.sql.sqlbuilder.SQLInsert;
import com.pelmerio.sql.sqlbuilder.SQLSelect;
import com.pelmerio.sql.sqlbuilder.SQLUpdate;

public class _SqlUser {

    /**
     * Check whether a user is sharing a document.
     */
    public static boolean sqlIsShared(StoreImpl store, String unid, String userName) throws JsonException {
        return sqlIsShared(store,_SqlDocumentRead.sqlDocumentIDEx(store, unid, true), userName);
    }
    /**
     * A row whose SHAREF is NULL or 0 counts as not shared, as does no row at all, where
     * readRecord returns null; any other numeric value counts as shared.
     */
    public static boolean sqlIsShared(StoreImpl store, int docId, String userName) throws JsonException {
        Object r = readRecord(store, docId, "SHAREF", userName);
        if( r instanceof Number ) {
            if( ((Number)r).intValue()!=0 ) {
                return true;
            }
        }
        return false;
    }
    public static int sqlGetShareCount(StoreImpl store, String unid) throws JsonException {
        return sqlGetShareCount(store,_SqlDocumentRead.sqlDocumentIDEx(store, unid, true));
    }
    /**
     * COUNT(SHAREF) skips NULLs, so rows whose flag was cleared by sqlShare(false) are not
     * counted; a non-numeric result gives 0.
     */
    public static int sqlGetShareCount(StoreImpl store, int docId) throws JsonException {
        Object r = readRecordAgg(store, docId, "COUNT(SHAREF)");
        if( r instanceof Number ) {
            return ((Number)r).intValue();
        }
        return 0;
    }

    public static boolean sqlShare(StoreImpl store, String unid, boolean share, String userName) throws JsonException {
        return sqlShare(store,_SqlDocumentRead.sqlDocumentIDEx(store, unid, true), share, userName);
    }
    /**
     * Sharing stores 1 in SHAREF, while unsharing stores a NULL integer rather than 0, so
     * COUNT(SHAREF) in sqlGetShareCount sees only active shares. Returns false when no row was
     * updated or inserted.
     */
    public static boolean sqlShare(StoreImpl store, int docId, boolean share, String userName) throws JsonException {
        Object value = share ? 1 : SqlStatement.NullParameter.NULL_INT;
        if( update(store, docId, "SHARETS", "SHAREF", value, userName, false) ) {
            // If enabled, compute the social indexes
            if( store._store.isSocialIndex() ) {
                // The document is reloaded by id and its social indexes recomputed only after a
                // successful write, so they include the row just stored.
                DocumentImpl doc = _SqlDocumentRead.sqlIterateDocuments(store, docId, Base.DOCUMENT_NOREADMARK).readOne();
                doc.updateSocialIndexes();
            }
            return true;
        }
        return false;
    }

    public static int sqlGetRate(StoreImpl store, String unid, String userName) throws JsonException {
        return sqlGetRate(store,_SqlDocumentRead.sqlDocumentIDEx(store, unid, true), userName);
    }
    /**
     * Short.MIN_VALUE is returned when the user has no row or RATEF is NULL; sqlRate never stores
     * that value, so it reliably means not rated.
     */
    public static int sqlGetRate(StoreImpl store, int docId, String userName) throws JsonException {
        Object r = readRecord(store, docId, "RATEF", userName);
        if( r instanceof Number ) {
            return ((Number)r).intValue();
        }
        return Short.MIN_VALUE;
    }
    public static double sqlGetRateAvg(StoreImpl store, String unid) throws JsonException {
        return sqlGetRateAvg(store,_SqlDocumentRead.sqlDocumentIDEx(store, unid, true));
    }
    /**
     * Aggregates over every user row of the document. AVG ignores NULL ratings, and when no rating
     * exists the aggregate is NULL, which is not a Number, so the method returns -1.
     */
    public static double sqlGetRateAvg(StoreImpl store, int docId) throws JsonException {
        String formula;
        // The formula depends on the database: the non-Derby branches cast RATEF before averaging
        // so integer ratings keep their fraction, e.g. ratings 3 and 4 average to 3.5.
        switch( store.getSession().getSqlContext().getDbDriver().getDatabaseType() ) {
            case DERBY:
                formula = "AVG(RATEF)";
                break;
            case MARIADB:
            case MYSQL:
                formula = "AVG(CAST(RATEF AS DECIMAL(19,6)))";
                break;
            default:
                formula = "AVG(CAST(RATEF AS DOUBLE PRECISION))"; // So that we get a double in next statement, even if the rate is an int of course
                break;
        }
        Object r = readRecordAgg(store, docId, formula);
        if( r instanceof Number ) {
            return ((Number)r).doubleValue();
        }
        return -1;
    }
    public static double sqlGetRateSum(StoreImpl store, String unid) throws JsonException {
        return sqlGetRateSum(store,_SqlDocumentRead.sqlDocumentIDEx(store, unid, true));
    }
    /**
     * Uses the same database-specific casting as sqlGetRateAvg, but a NULL sum, when nobody has
     * rated, gives 0 instead of -1.
     */
    public static double sqlGetRateSum(StoreImpl store, int docId) throws JsonException {
        String formula;
        switch( store.getSession().getSqlContext().getDbDriver().getDatabaseType() ) {
            case DERBY:
                formula = "SUM(RATEF)";
                break;
            case MARIADB:
            case MYSQL:
                formula = "SUM(CAST(RATEF AS DECIMAL(19,6)))";
                break;
            default:
                formula = "SUM(CAST(RATEF AS DOUBLE PRECISION))"; // So that we get a double in next statement, even if the rate is an int of course
                break;
        }
        Object r = readRecordAgg(store, docId, formula);
        if( r instanceof Number ) {
            return ((Number)r).doubleValue();
        }
        return 0;
    }
    public static boolean sqlRate(StoreImpl store, String unid, int rate, String userName) throws JsonException {
        return sqlRate(store,_SqlDocumentRead.sqlDocumentIDEx(store, unid, true), rate, userName);
    }
    public static boolean sqlRate(StoreImpl store, int docId, int rate, String userName) throws JsonException {
        Object value;
        // Only values that fit in a short and differ from Short.MIN_VALUE are stored. Anything
        // else, e.g. 40000 or Short.MIN_VALUE itself, writes a NULL integer and so clears the
        // user's rating, which sqlGetRate then reports as Short.MIN_VALUE.
        if( (rate>=Short.MIN_VALUE && rate<=Short.MAX_VALUE) && (rate!=Short.MIN_VALUE) ) {
            value = rate;
        } else {
            value = SqlStatement.NullParameter.NULL_INT;
        }
        if( update(store,docId,"RATETS","RATEF", value, userName, false) ) {
            // If enabled, compute the social indexes
            if( store._store.isSocialIndex() ) {
                DocumentImpl doc = _SqlDocumentRead.sqlIterateDocuments(store, docId, Base.DOCUMENT_NOREADMARK).readOne();
                doc.updateSocialIndexes();
            }
            return true;
        }
        return false;
    }

    public static boolean sqlIsRead(StoreImpl store, String unid, String userName) throws JsonException {
        return sqlIsRead(store,_SqlDocumentRead.sqlDocumentIDEx(store, unid, true), userName);
    }
    /**
     * Applies the same rules as sqlIsShared to READF: NULL, 0 or a missing row mean unread.
     */
    public static boolean sqlIsRead(StoreImpl store, int docId, String userName) throws JsonException {
        Object r = readRecord(store, docId, "READF", userName);
        if( r instanceof Number ) {
            if( ((Number)r).intValue()!=0 ) {
                return true;
            }
        }
        return false;
    }
    public static int sqlGetReadCount(StoreImpl store, String unid) throws JsonException {
        return sqlGetReadCount(store,_SqlDocumentRead.sqlDocumentIDEx(store, unid, true));
    }
    /**
     * Counts non-NULL READF values across users; a non-numeric result gives -1 here, unlike the 0
     * of sqlGetShareCount.
     */
    public static int sqlGetReadCount(StoreImpl store, int docId) throws JsonException {
        Object r = readRecordAgg(store, docId, "COUNT(READF)");
        if( r instanceof Number ) {
            return ((Number)r).intValue();
        }
        return -1;
    }
    public static boolean sqlMarkRead(StoreImpl store, String unid, boolean read, String userName) throws JsonException {
        return sqlMarkRead(store,_SqlDocumentRead.sqlDocumentIDEx(store, unid, true), read, userName, false);
    }
    /**
     * creation is passed through to update, where true skips the UPDATE attempt and inserts a row
     * directly.
     */
    public static boolean sqlMarkRead(StoreImpl store, int docId, boolean read, String userName, boolean creation) throws JsonException {
        Object value = read ? 1 : SqlStatement.NullParameter.NULL_INT;
        if( update(store, docId,"READTS","READF", value, userName, creation) ) {
            // If enabled, compute the social indexes
            if( store._store.isSocialIndex() ) {
                DocumentImpl doc = _SqlDocumentRead.sqlIterateDocuments(store, docId, Base.DOCUMENT_NOREADMARK).readOne();
                doc.updateSocialIndexes();
            }
            return true;
        }
        return false;
    }
    /**
     * Passes a null user name, so update resolves it to the current session user's DN, and always
     * writes a read flag of 1; unlike sqlMarkRead it does not refresh social indexes.
     */
    public static boolean sqlMarkReadWhenDocCreated(StoreImpl store, int docId, boolean creation) throws JsonException {
        if( update(store, docId, "READTS", "READF", 1, null, creation) ) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first column of the first row matching both the document id and the resolved
     * user, or null when the user has no row. Parameters bind in the order of the two '?'
     * conditions, docId then userName, and the result set is closed in finally even if reading
     * fails.
     */
    private static Object readRecord(StoreImpl store, int docId, String field, String userName) throws JsonException {
        SessionImpl session = store.getSession();
        userName = getUserName(store, userName);

        // Build the SQL
        SQLSelect select = new SQLSelect(SqlUtils.getUserTableName(store.getDatabase()));
        select.addField(field);
        select.addCond( new com.pelmerio.sql.sqlbuilder.QBCond.Eq(select.getTable().getField("DOCID"),'?') );
        select.addCond( new com.pelmerio.sql.sqlbuilder.QBCond.Eq(select.getTable().getField("USRNAME"),'?') );
        String sql = _SqlUtils.generateSelect(session.getSqlContext(), select);

        // Execute it
        SqlResultSet rs = session.getConnection().executeQuery(sql, docId, userName);
        try {
            if( rs.next() ) {
                return rs.get(1);
            }
        } finally {
            rs.close();
        }
        return null;
    }

    /**
     * Runs the formula over all rows of the document regardless of user. -1 is returned only when
     * the query yields no row; a NULL aggregate comes back as null, and each caller maps it to its
     * own default.
     */
    private static Object readRecordAgg(StoreImpl store, int docId, String formula) throws JsonException {
        SessionImpl session = store.getSession();

        // Build the SQL
        SQLSelect select = new SQLSelect(SqlUtils.getUserTableName(store.getDatabase()));
        select.addFormula(formula);
        select.addCond( new com.pelmerio.sql.sqlbuilder.QBCond.Eq(select.getTable().getField("DOCID"),'?') );
        String sql = _SqlUtils.generateSelect(session.getSqlContext(), select);

        // Execute it
        SqlResultSet rs = session.getConnection().executeQuery(sql, docId);
        try {
            if( rs.next() ) {
                return rs.get(1);
            }
        } finally {
            rs.close();
        }
        return -1;
    }

    /**
     * Writes value into field and the current time into fieldTS for the (docId, user) row, also
     * setting REPID to this database's replica id and UDATE and MDATE to now. The user is resolved
     * and authorized before any SQL runs, so a refused user gets an exception rather than a false
     * result.
     */
    private static boolean update(StoreImpl store, int docId, String fieldTS, String field, Object value, String userName, boolean creation) throws JsonException {
        SessionImpl session = store.getSession();
        userName = getUserName(store, userName);
        String replicaId = store.getDatabase().getReplicaId();
        checkUpdateUser(store, userName);

        // Try to update first
        String tableName = SqlUtils.getUserTableName(store.getDatabase());
        long now = System.currentTimeMillis();
        // When creation is true the UPDATE is skipped and only the INSERT is attempted.
        if( !creation ) {
            SQLUpdate update = new SQLUpdate(tableName);
            update.addColumn("REPID");
            update.addColumn("UDATE");
            update.addColumn("MDATE");
            update.addColumn(fieldTS);
            update.addColumn(field);
            update.addCond( new com.pelmerio.sql.sqlbuilder.QBCond.Eq(update.getTable().getField("DOCID"),'?') );
            update.addCond( new com.pelmerio.sql.sqlbuilder.QBCond.Eq(update.getTable().getField("USRNAME"),'?') );
            String sql = _SqlUtils.generateUpdate(session.getSqlContext(), update);
    
            // Arguments follow the SET column order (REPID, UDATE, MDATE, fieldTS, field) and then
            // the two conditions, docId and userName, so reordering the addColumn calls requires
            // reordering these arguments.
            int result = session.getConnection().executeUpdate( sql, replicaId, now, now, now, value, docId, userName );
            if( result>0 ) {
                return true;
            }
        }

        // And Try to insert if none was updated
        if( value!=null ) {
            SQLInsert insert = new SQLInsert(tableName,true);
            insert.addColumn("DOCID");
            insert.addColumn("REPID");
            insert.addColumn("USRNAME");
            insert.addColumn("UDATE");
            insert.addColumn("MDATE");
            insert.addColumn(fieldTS);
            insert.addColumn(field);
            String sql = _SqlUtils.generateInsert(session.getSqlContext(), insert);
    
            int result = session.getConnection().executeUpdate( sql, docId, replicaId, userName, now, now, now, value );
            if( result>0 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update a user change entry in the database.
     */
    public static boolean updateUserChangeEntry(DatabaseImpl database, DocumentUserChangeEntry entry) throws JsonException {
        SessionImpl session = database.getSession();
        StoreImpl store = database.getStore(entry.storeId);
        int docId = _SqlDocumentRead.sqlDocumentID(store,entry.unid, true);
        // A docId of 0 means the entry's UNID did not resolve to a document in the store, so
        // nothing is written and false is returned.
        if( docId==0 ) {
            return false;
        }

        String replicaId = database.getReplicaId();
        String tableName = SqlUtils.getUserTableName(store.getDatabase());
        // The entry's own timestamps go into SHARETS, READTS and RATETS, while UDATE and MDATE get
        // the local current time. False flags become NULL integers as in sqlShare and sqlMarkRead,
        // and the rate is bound as given.
        Object sharedTS = entry.sharedTS;
        Object shared = entry.shared ? 1 : SqlStatement.NullParameter.NULL_INT;
        Object readTS = entry.readTS;
        Object read = entry.read ? 1 : SqlStatement.NullParameter.NULL_INT;
        Object rateTS = entry.rateTS;
        Object rate = entry.rate;
        String userName = entry.userName;
        long now = System.currentTimeMillis();

        // Try an update
        SQLUpdate update = new SQLUpdate(tableName);
        update.addColumn("REPID");
        update.addColumn("UDATE");
        update.addColumn("MDATE");
        update.addColumn("SHARETS");
        update.addColumn("SHAREF");
        update.addColumn("READTS");
        update.addColumn("READF");
        update.addColumn("RATETS");
        update.addColumn("RATEF");
        update.addCond( new com.pelmerio.sql.sqlbuilder.QBCond.Eq(update.getTable().getField("DOCID"),'?') );
        update.addCond( new com.pelmerio.sql.sqlbuilder.QBCond.Eq(update.getTable().getField("USRNAME"),'?') );
        String sql = _SqlUtils.generateUpdate(session.getSqlContext(), update);

        // Arguments follow the SET column order and then docId and userName, as in update.
        int result =  session.getConnection().executeUpdate( sql, replicaId, now, now, sharedTS, shared, readTS, read, rateTS, rate, docId, userName );
        if( result>0 ) {
            return true;
        }

        // Do an insert
        SQLInsert insert = new SQLInsert(tableName,true);
        insert.addColumn("DOCID");
        insert.addColumn("REPID");
        insert.addColumn("USRNAME");
        insert.addColumn("UDATE");
        insert.addColumn("MDATE");
        insert.addColumn("SHARETS");
        insert.addColumn("SHAREF");
        insert.addColumn("READTS");
        insert.addColumn("READF");
        insert.addColumn("RATETS");
        insert.addColumn("RATEF");
        String sql2 = _SqlUtils.generateInsert(session.getSqlContext(), insert);

        int result2 =  session.getConnection().executeUpdate( sql2, docId, replicaId, userName, now, now, sharedTS, shared, readTS, read, rateTS, rate );
        if( result2>0 ) {
            return true;
        }

        // Here, return false
        return false;
    }

    /**
     * A non-empty name is used as given. Otherwise the session user's DN is used, and an anonymous
     * session user is rejected unless the store definition allows anonymous social data; e.g. the
     * null passed by sqlMarkReadWhenDocCreated becomes the current user's DN.
     */
    private static String getUserName(StoreImpl store, String userName) throws JsonException {
        if( StringUtil.isNotEmpty(userName) ) {
            return userName;
        }
        User u = store.getSession().getUser();
        if( !store.getStoreDef().isAnonymousSocial() && u.isAnonymous() ) {
            throw new JsonDBException(null,"User is anonymous");
        }
        return u.getDn();
    }

    /**
     * Allows the write when the store allows anonymous social data or the session user is not
     * anonymous, and in addition security is disabled, the target name equals the user's own DN,
     * or the database ACL grants social-data rights for the user context. Every other case throws,
     * including an anonymous user on a store without anonymous social data.
     */
    private static void checkUpdateUser(StoreImpl store, String userName) throws JsonException {
        User u = store.getSession().getUser();

        // Can always update anonymous data if enabled
        if( store.getStoreDef().isAnonymousSocial() || !u.isAnonymous() ) {
            if( !store.getSession().isSecurityEnabled() ) {
                return;
            }

            // Can always edit own user
            if( StringUtil.equals(userName, u.getDn()) ) {
                return;
            }

            DatabaseACL acl = store.getDatabase().getACL();
            if( acl.canSocialData(store.getDatabase().getUserContext()) ) {
                return;
            }
        }
        throw new JsonException(null,"User {0} is not able to update the social data on the behalf of {1}",u.getCn(),userName);
    }

}
