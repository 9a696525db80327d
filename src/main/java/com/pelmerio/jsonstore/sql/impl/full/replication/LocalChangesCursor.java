/*
 * Looks up the stored change record for one document in the local database, either its data change
 * or its change for a named user. Each lookup prepares its own statement through _SqlReplication
 * on first use and reuses it on later calls, binding the instance, store and document ids by name.
 * close releases both statements; a lookup made after that prepares its statement again.
 */
package com.pelmerio.jsonstore.sql.impl.full.replication;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetChangeCursor;
import com.pelmerio.jsonstore.sql.impl.full.DatabaseImpl;
import com.pelmerio.jsonstore.sql.impl.full._SqlReplication;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LocalChangesCursor extends ReplicationTargetChangeCursor {
    /**
     * Used to detect the driver's instance-id rule and to supply the replica id for each entry
     * built.
     */
    private DatabaseImpl database;
    /**
     * Prepared on the first loadDocumentDataEntry call and kept until close; null means not yet
     * prepared or already released.
     */
    private SqlStatement pstmtData;
    private SqlStatement pstmtUser;

    public LocalChangesCursor(ReplicationOptions options, DatabaseImpl database) throws JsonException {
        super(options);
        this.database = database;
    }

    /**
     * Each statement is set back to null after closing so that a later lookup prepares a new one
     * instead of reusing a closed statement.
     */
    public void close() throws IOException {
        if (pstmtData != null) {
            pstmtData.close();
            pstmtData = null;
        }
        if (pstmtUser != null) {
            pstmtUser.close();
            pstmtUser = null;
        }
    }

    public DocumentDataChangeEntry loadDocumentDataEntry(String instId, String storeId, String unid) throws JsonException {
        if (pstmtData == null) {
            pstmtData = _SqlReplication.composeTargetDataChangeStatement(getReplicationOptions(), database);
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // A null or empty instance id becomes "_default" only when the driver reports
        // nonNullInstanceId; otherwise the empty value is bound unchanged.
        if (StringUtil.isEmpty(instId)) {
            if (database!=null && database.getSession().getSqlContext().getDbDriver().nonNullInstanceId()) {
                instId = "_default";
            }
        }
        params.put("instid", instId); //$NON-NLS-1$
        params.put("storeid", storeId); //$NON-NLS-1$
        params.put("unid", unid); //$NON-NLS-1$
        SqlResultSet rs = pstmtData.executeQuery(params);
        try {
            // Only the first row is read and any further rows are ignored; the finally block
            // closes the result set whether or not an entry was built.
            if (rs.next()) {
                // The entry is built from the current row plus this database's replica id.
                _SqlReplication.DataChangeEntry entry = new _SqlReplication.DataChangeEntry(rs, database.getReplicaId());
                return entry;
            }
            return null;
        } finally {
            rs.close();
        }
    }

    /**
     * Same lookup as loadDocumentDataEntry, but it uses the user change statement and binds the
     * user name as a fourth parameter.
     */
    public DocumentUserChangeEntry loadDocumentUserEntry(String instId, String storeId, String unid, String userName) throws JsonException {
        if (pstmtUser == null) {
            pstmtUser = _SqlReplication.composeTargetUserChangeList(getReplicationOptions(), database);
        }
        Map<String, Object> params = new HashMap<String, Object>();
        if (StringUtil.isEmpty(instId)) {
            if (database!=null && database.getSession().getSqlContext().getDbDriver().nonNullInstanceId()) {
                instId = "_default";
            }
        }
        params.put("instid", instId); //$NON-NLS-1$
        params.put("storeid", storeId); //$NON-NLS-1$
        params.put("unid", unid); //$NON-NLS-1$
        params.put("username", userName); //$NON-NLS-1$
        SqlResultSet rs = pstmtUser.executeQuery(params);
        try {
            if (rs.next()) {
                _SqlReplication.UserChangeEntry entry = new _SqlReplication.UserChangeEntry(rs, database.getReplicaId());
                return entry;
            }
            // Null means the statement returned no row for this document and user.
            return null;
        } finally {
            rs.close();
        }
    }
}
