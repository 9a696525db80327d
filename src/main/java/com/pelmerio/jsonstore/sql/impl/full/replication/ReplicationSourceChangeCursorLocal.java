/*
 * Walks the local database's changes for one replication pass, merging two SQL result sets,
 * document data changes and per-user changes, into one stream by comparing their sync dates. next
 * drives a three-state machine. The first call opens a connection, starts a transaction and primes
 * one lookahead entry from each list. Later calls hand out whichever lookahead has the earlier
 * date, and completion is reported once both lists are empty. The current item is read with
 * getEntry, and close releases both result sets and ends the transaction. When a query is set,
 * data changes outside it are flagged unreachable, while user changes outside it are skipped.
 */
package com.pelmerio.jsonstore.sql.impl.full.replication;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.Query;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.query.DocumentQueryContext;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.DocumentChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceChangeCursor;
import com.pelmerio.jsonstore.sql.impl.full.DatabaseImpl;
import com.pelmerio.jsonstore.sql.impl.full._SqlReplication;
import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;

import java.io.IOException;

/**
 * Implementation for a change cursor on the current database.
 * 
 */
public class ReplicationSourceChangeCursorLocal extends ReplicationSourceChangeCursor {

    /**
     * next moves from uninitialized to changes on its first call and to completed once both lists
     * run out; completed is never left.
     */
    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_CHANGES      = 1;
    private static final int STATE_COMPLETED    = 2;
    
    private DatabaseImpl database;
    private long startDate;
    private long endDate;
    private String repId;
    private int state;
    private SqlConnection connection;
    private SqlResultSet rsData;
    private SqlResultSet rsUser;
    /**
     * One-entry lookaheads for each list; null means that list is exhausted.
     */
    private DocumentDataChangeEntry dataEntry;
    private DocumentUserChangeEntry userEntry;
    private DocumentChangeEntry entry;

    public ReplicationSourceChangeCursorLocal(ReplicationSourceLocal source, ReplicationOptions options, long startDate, long endDate, String repId) throws JsonException {
        super(source,options);
        this.database = source.getDatabase();
        this.startDate = startDate;
        // The end date is capped at the current time: a positive end date earlier than now is
        // kept, while zero, negative or later values become now. For example, with now = 1000,
        // endDate 0 gives 1000 and endDate 500 gives 500.
        this.endDate = System.currentTimeMillis();
        if(endDate>0 && endDate<this.endDate) {
            this.endDate = endDate;
        }
        this.repId = repId;
    }

    @Override
    public ReplicationSourceLocal getSource() {
        return (ReplicationSourceLocal)super.getSource();
    }
    
    /**
     * Result sets are closed before their connection. RDBC failures while committing are
     * swallowed, so the connection is still closed and nulled.
     */
    public void close() throws IOException {
        if(rsData!=null) {
            rsData.close();
            rsData = null;
        }
        if(rsUser!=null) {
            rsUser.close();
            rsUser = null;
        }
        if(connection!=null) {
            try {
                // Doesn't matter if it fails here
                connection.commitTransaction();
                connection.endTransaction();
            } catch(RdbcException ex) {}
            connection.close();
            connection = null;
        }
    }

    public int getEstimatedCount() throws JsonException {
        // Runs its own count through _SqlReplication with the same options, dates and replica id,
        // without using this cursor's connection or result sets.
        return _SqlReplication.readDataChangeCount(getReplicationOptions(), database, startDate, endDate, repId);
    }
    
    public long getSourceReplicationDate() throws JsonException {
        // This is the capped end date from the constructor, not the sync date of the last entry
        // read.
        return endDate;
    }

    public boolean next() throws JsonException {
        switch(state) {
            case STATE_UNINITIALIZED: {
                // Both result sets are opened on this one connection inside a single transaction,
                // and each is primed with a lookahead before anything is returned.
                connection = database.getSession().createConnection();
                connection.startTransaction();
                
                rsData = _SqlReplication.composeDataChangeList(connection, getReplicationOptions(), database, startDate, endDate, repId);
                dataEntry = nextDataEntry();
                
                rsUser = _SqlReplication.composeUserChangeList(connection, getReplicationOptions(), database, startDate, endDate, repId);
                userEntry = nextUserEntry();
                
                // No break follows, so control falls into STATE_CHANGES and the first call already
                // returns an entry.
                state = STATE_CHANGES;
            }
            // Walk forward
            case STATE_CHANGES: {
                // When both lookaheads exist, the one with the smaller sync date is returned and
                // replaced by its successor, and ties go to the data entry. For example, data at
                // 10 and user at 10 yields the data entry first, then the user entry.
                if(dataEntry!=null && userEntry!=null) {
                    long dataSync = dataEntry.syncDate;
                    long userSync = userEntry.syncDate;
                    if(dataSync<=userSync) {
                        entry = dataEntry;
                        dataEntry = nextDataEntry();
                        return true; 
                    } else {
                        entry = userEntry;
                        userEntry = nextUserEntry();
                        return true;
                    }
                } else if(dataEntry!=null) {
                    entry = dataEntry;
                    dataEntry = nextDataEntry();
                    return true; 
                } else if(userEntry!=null) {
                    entry = userEntry;
                    userEntry = nextUserEntry();
                    return true;
                } else {
                    state = STATE_COMPLETED;
                    entry = null;
                    return false;
                }
            }
            case STATE_COMPLETED: {
                // Further calls after completion keep returning false and keep the current entry
                // null.
                entry = null;
                return false;
            }
        }
        // Reached only if state holds a value outside the three constants.
        entry = null;
        return false;
    }
    
    /**
     * Returns every remaining data row; rows that fail the query are marked unreachable rather
     * than dropped, so the receiver still gets them.
     */
    private DocumentDataChangeEntry nextDataEntry() throws JsonException {
        if(rsData!=null && rsData.next()) {
            DocumentDataChangeEntry entry = new _SqlReplication.DataChangeEntry(rsData, database.getReplicaId());
            
            // If it doesn't match, they need to know that the document may
            //   now be out of their scope
            if(!matchQuery(entry)) {
                entry.unreachable = true;
            }
            
            return entry;
        }
        return null;
    }
    private DocumentUserChangeEntry nextUserEntry() throws JsonException {
        // Unlike data entries, user entries that fail the query are skipped, looping until a match
        // is found or the rows run out.
        while(rsUser!=null && rsUser.next()) {
            DocumentUserChangeEntry entry = new _SqlReplication.UserChangeEntry(rsUser, database.getReplicaId());
            if(matchQuery(entry)) {
                return entry;
            }
        }
        return null;
    }
    /**
     * With no query every entry matches. Deleted or already unreachable data entries match without
     * loading the document. Otherwise the document is loaded and evaluated with its sync master as
     * query context, and a document that cannot be loaded counts as a match.
     */
    protected boolean matchQuery(DocumentChangeEntry entry) throws JsonException {
        Query q = getQuery();
        if(q!=null) {
            if(entry instanceof DocumentDataChangeEntry) {
                DocumentDataChangeEntry e = (DocumentDataChangeEntry)entry;
                // Deleted ones always match
                if(e.deleted) {
                    return true;
                }
                // This means that it should be sent back to the client since it crosses out of 
                // its scope.
                if(e.unreachable) {
                    return true;
                }
            }
            Document doc = database.getStore(entry.getStoreId()).loadDocument(entry.getUnid(), 4);
            if(doc==null) {
                return true;
            }
            QueryContext qc = new DocumentQueryContext(doc.getSyncMaster());
            if(!q.evaluateBoolean(qc, doc.getJson())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null before the first next call and after next has returned false.
     */
    public DocumentChangeEntry getEntry() throws JsonException {
        return entry;
    }
}
