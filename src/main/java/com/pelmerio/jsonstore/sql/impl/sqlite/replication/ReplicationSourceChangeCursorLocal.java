/*
 * Walks the local changes for replication within a time window, merging data-change and
 * user-change result sets in sync-date order. The first next() opens a connection, starts a
 * transaction and runs both queries, holding one lookahead entry from each. close() closes the
 * result sets, commits, ends the transaction and closes the connection. When a replication query
 * is set, data entries that fail it are still returned but flagged unreachable, while user entries
 * that fail it are skipped. state moves from uninitialized to changes to completed and never goes
 * back.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite.replication;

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
import com.pelmerio.jsonstore.sql.impl.sqlite.DatabaseImpl;
import com.pelmerio.jsonstore.sql.impl.sqlite._SqlReplication;
import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;

import java.io.IOException;

public class ReplicationSourceChangeCursorLocal extends ReplicationSourceChangeCursor {
	private static final int STATE_UNINITIALIZED = 0;
	private static final int STATE_CHANGES = 1;
	private static final int STATE_COMPLETED = 2;

	private DatabaseImpl database;
	
	private long startDate;
	private long endDate;
	private String repId;
	/**
	 * Starts at 0, which is STATE_UNINITIALIZED, through Java's default field value.
	 */
	private int state;  
	private SqlConnection connection;
	private SqlResultSet rsData;
	private SqlResultSet rsUser;
	private DocumentDataChangeEntry dataEntry;
	private DocumentUserChangeEntry userEntry;
	private DocumentChangeEntry entry;
	
	/**
	 * endDate is capped at the current time, and a value of zero or less means now. For example, 0
	 * gives now, a future time gives now, and an earlier time is kept. The value is fixed here and
	 * also reported by getSourceReplicationDate.
	 */
	public ReplicationSourceChangeCursorLocal(ReplicationSourceLocal source, ReplicationOptions options, long startDate, long endDate, String repId) throws JsonException {
		super(source, options);
		this.database = source.getDatabase();
		this.startDate = startDate;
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
	 * Result sets are closed before the connection, and commit or end errors are ignored so that
	 * the connection is still closed.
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
				connection.commitTransaction();
				connection.endTransaction();
			} catch(RdbcException ex) {
				// Ignore errors when ending the transaction
			}
			connection.close();
			connection = null;
		}
	}
	
	/**
	 * Runs its own count query for the same window and replica id, independent of the open result
	 * sets, so it can be called before next().
	 */
	public int getEstimatedCount() throws JsonException {
		return _SqlReplication.readDataChangeCount(getReplicationOptions(), database, startDate, endDate, repId);
	}
	
	public long getSourceReplicationDate() throws JsonException {
		return endDate;
	}
	
	public boolean next() throws JsonException {
		switch(state) {
			// There is no break after this case, so the first call falls into STATE_CHANGES and
			// returns the first entry.
			case STATE_UNINITIALIZED: {
				connection = database.getSession().createConnection();
				connection.startTransaction();
				rsData = _SqlReplication.composeDataChangeList(connection,getReplicationOptions(),database,startDate,endDate,repId);
				dataEntry = nextDataEntry();
				rsUser = _SqlReplication.composeUserChangeList(connection,getReplicationOptions(),database,startDate,endDate,repId);
				userEntry = nextUserEntry();
				state = STATE_CHANGES;
			}
				
			case STATE_CHANGES: {
				// Ties go to the data entry. For example, data at 100 and user at 100 returns data
				// first, while data at 120 and user at 110 returns the user entry.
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
					// Falls through to default to return false; later calls go straight to
					// default.
					state = STATE_COMPLETED;
				}
			}
			default: {
				entry = null;
				return false;
			}
		}
	}
	
	/**
	 * Reads one row ahead; returns null once the result set is exhausted or was never opened.
	 */
	private DocumentDataChangeEntry nextDataEntry() throws JsonException {
		if(rsData==null || !rsData.next()) {
			return null;
		}
		DocumentDataChangeEntry entry = new _SqlReplication.DataChangeEntry(rsData, database.getReplicaId());

		// If it doesn't apply to the query, make it a deletion
        if(!matchQuery(entry)) {
        	// The entry is still returned, unlike non-matching user entries, which nextUserEntry
        	// drops.
        	entry.unreachable = true;
        }
        return entry;
	}
	private DocumentUserChangeEntry nextUserEntry() throws JsonException {
		// Keeps reading rows until one matches the query or the rows run out.
		for(;;) {
			if(rsUser==null || !rsUser.next()) {
				return null;
			}
			DocumentUserChangeEntry entry = new _SqlReplication.UserChangeEntry(rsUser, database.getReplicaId());
			
	        // Skip the entries that don't apply to the query
	        if(matchQuery(entry)) {
	        	return entry;
	        }
		}
	}
	
	/**
	 * With no query every entry matches. Deleted or already-unreachable data entries match without
	 * loading the document, and a document that cannot be loaded also counts as a match. Otherwise
	 * the query is evaluated against the document's JSON in a context built from its sync master.
	 */
	protected boolean matchQuery(DocumentChangeEntry entry) throws JsonException {
		Query q = getQuery();
        if(q!=null) {
        	if(entry instanceof DocumentDataChangeEntry) {
        		DocumentDataChangeEntry e = (DocumentDataChangeEntry)entry;
        		if(e.deleted) {
        			// A delete always matches
        			return true;
        		}
        		if(e.unreachable) {
        			// If it is already unreachable, there is no need to re-evaluate it
        			return true;
        		}
        	}
        	
        	// Load the document to evaluate the query
        	Document doc = database.getStore(entry.getStoreId()).loadDocument(entry.getUnid(), 4);
        	if(doc==null) {
        		return true;
        	}
        	
			QueryContext qc = new DocumentQueryContext(doc.getSyncMaster());
			if(!q.evaluateBoolean(qc,doc.getJson())) {
				return false;
			}
        }
        return true;
	}

	/**
	 * Null before the first next() and after next() has returned false.
	 */
	public DocumentChangeEntry getEntry() throws JsonException {
		return entry;
	}
}
