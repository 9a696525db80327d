/*
 * Looks up the local target database's current change record for one document, either as a data
 * entry or as a per-user entry, during replication. Each lookup prepares its statement lazily on
 * first use through _SqlReplication and reuses it with named parameters instid, storeid and unid,
 * plus username for user entries. Result sets are closed in finally. close releases both
 * statements.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite.replication;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetChangeCursor;
import com.pelmerio.jsonstore.sql.impl.sqlite.DatabaseImpl;
import com.pelmerio.jsonstore.sql.impl.sqlite._SqlReplication;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LocalChangesCursor extends ReplicationTargetChangeCursor {
	private DatabaseImpl database;
	private SqlStatement pstmtData;
	private SqlStatement pstmtUser;

	public LocalChangesCursor(ReplicationOptions options, DatabaseImpl database) throws JsonException {
		super(options);
		this.database = database;
	}

	/**
	 * Nulling the fields lets a later lookup prepare a fresh statement instead of reusing a closed
	 * one.
	 */
	public void close() throws IOException {
		if(pstmtData!=null) {
			pstmtData.close();
			pstmtData = null;
		}
		if(pstmtUser!=null) {
			pstmtUser.close();
			pstmtUser = null;
		}
	}
	
	/**
	 * Only the first row is read; null means the target has no data-change record for that
	 * document. The entry is built with the local database's replica id.
	 */
	public DocumentDataChangeEntry loadDocumentDataEntry(String instId, String storeId, String unid) throws JsonException {
		if(pstmtData==null) {
			pstmtData = _SqlReplication.composeTargetDataChangeStatement(getReplicationOptions(), database);
		}
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("instid", instId);
		params.put("storeid", storeId);
		params.put("unid", unid);
		SqlResultSet rs = pstmtData.executeQuery(params);
		try {
			if(rs.next()) {
				DocumentDataChangeEntry entry = new _SqlReplication.DataChangeEntry(rs, database.getReplicaId());
				return entry;
			}
			return null;
		} finally {
			rs.close();
		}
	}

	/**
	 * Same pattern as loadDocumentDataEntry, with the user name as an extra key; null when no row
	 * matches.
	 */
	public DocumentUserChangeEntry loadDocumentUserEntry(String instId, String storeId, String unid, String userName) throws JsonException {
		if(pstmtUser==null) {
			pstmtUser = _SqlReplication.composeTargetUserChangeList(getReplicationOptions(), database);
		}
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("instid", instId);
		params.put("storeid", storeId);
		params.put("unid", unid);
		params.put("username", userName);
		SqlResultSet rs = pstmtUser.executeQuery(params);
		try {
			if(rs.next()) {
				DocumentUserChangeEntry entry = new _SqlReplication.UserChangeEntry(rs, database.getReplicaId());
				return entry;
			}
			return null;
		} finally {
			rs.close();
		}
	}
}
