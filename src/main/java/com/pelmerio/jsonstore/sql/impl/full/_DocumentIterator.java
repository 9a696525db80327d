/*
 * Turns the rows of an SQL result set into DocumentImpl objects one at a time, applying per-row
 * side effects chosen by the option flags. Callers either loop on next() and read getDocument(),
 * or call readOne() for a single row; both should end with close().
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.Base;
import com.pelmerio.rdbc.SqlResultSet;

import java.io.Closeable;
import java.io.IOException;
import java.util.Date;

public class _DocumentIterator implements Closeable {
	
	DatabaseImpl database;
	SqlResultSet rs;
	int options;
	/**
	 * Last document built by next(); it is still returned after the rows run out.
	 */
	DocumentImpl document;
	
	@Override
	public void close() throws IOException {
		// Nulling rs makes close idempotent and makes next() and readOne() return false or null
		// afterwards.
		if(rs!=null) {
			rs.close();
			rs = null;
		}
	}
	
	public DocumentImpl readOne() throws JsonException {
		if(rs!=null) {
			try {
				if(next()) {
					return document;
				}
			} finally {
				// Closing here means a single read never leaves the result set open, found or not.
				StreamUtil.close(this);
			}
		}
		return null;
	}
	
	public boolean next() throws JsonException {
		if(rs!=null) {
			if(rs.next()) {
				// Reconstruct the returned document
				int cpt = 1;
				// Columns are read strictly by position, so the SELECT must list them in this
				// order; the second column is read and discarded.
				String storeId = rs.getString(cpt++);
				rs.getString(cpt++);
				int docId = rs.getInt(cpt++);
				String unid = rs.getString(cpt++);
				String replicaId = rs.getString(cpt++);
				int seqId = rs.getInt(cpt++);
				int updateId = rs.getInt(cpt++);
				Date cdate = new Date(rs.getLong(cpt++));
				String cuser = rs.getString(cpt++);
				Date mdate = new Date(rs.getLong(cpt++));
				String muser = rs.getString(cpt++);
				Date udate = new Date(rs.getLong(cpt++));
				String sjson = rs.getString(cpt++);
				Object json = database.getSession().fromJson(sjson);
				String changes = rs.getString(cpt++);
				// The store is resolved per row from its id column, so one iterator can yield
				// documents of different stores.
				StoreImpl store = database.getStore(storeId);
				document = new DocumentImpl(store, docId, unid, replicaId, seqId, updateId, cdate, cuser, mdate, muser, udate, json, changes);
				if((options&Base.DOCUMENT_METADATA)!=0) {
					document.addMetaDataField();
				}
				// Lock the document for the session user
				if((options&Base.DOCUMENT_LOCK)!=0) {
					_SqlDocumentLock.sqlDocumentSetLockById(database, docId, database.getSession().getLockUser(), database.getSession().getDefaultLockDelay());			    
				}

				boolean readMark = (options&Base.DOCUMENT_NOREADMARK)==0;
				if(readMark && store.isReadMarkEnabled()) {
					// Anonymous users get read marks only when the store definition allows
					// anonymous social data.
					if(store.getStoreDef().isAnonymousSocial() || !database.session.user.isAnonymous()) {
					    _SqlUser.sqlMarkRead(store, docId, true, store.getUserContext().getDn(), false);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	public DocumentImpl getDocument() throws JsonException {
		return document;
	}
	
	_DocumentIterator(DatabaseImpl database, SqlResultSet rs, int options) {
		this.database = database;
		this.rs = rs;
		this.options = options;
	}
}
