/*
 * Exposes one index definition of a store as an Index. Its id and label come from the `_Index`
 * definition, while the database and session are reached through the owning store. Deleting
 * documents runs a database check first, then the SQL delete, and marks the session changed only
 * when rows went.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Index;
import com.pelmerio.jsonstore.meta._Index;

/**
 * An index of a store, over its definition.
 */
public class IndexImpl implements Index {

	/**
	 * Owning store, through which the database and the session are resolved.
	 */
	StoreImpl store;
	_Index _index;

	IndexImpl(StoreImpl store, _Index _index) {
		this.store = store;
		this._index = _index;
	}

	@Override
	public StoreImpl getStore() {
		return store;
	}
	@Override
	public DatabaseImpl getDatabase() {
		return store.getDatabase();
	}
	@Override
	public SessionImpl getSession() {
		return store.getSession();
	}
	@Override
	public String getId() {
		return _index.getId();
	}
	@Override
	public String getLabel() {
		return _index.getLabel();
	}

	@Override
	public int deleteAllDocuments() throws JsonException {
		// No options; this chains on to the two-argument form and then to the three-argument form
		// with before at 0L.
		return deleteAllDocuments(0);
	}
	@Override
	public int deleteAllDocuments(int options) throws JsonException {
		return deleteAllDocuments(options,0L);
	}
	/**
	 * Deletes the documents having an entry in this index, modified before the date when it is
	 * greater than 0.
	 */
	@Override
	public int deleteAllDocuments(int options, long before) throws JsonException {
		// The database check runs before any SQL is issued.
		getDatabase().checkDeleteDocument();
		int count = _SqlDocumentDelete.sqlDeleteIndex(this, options, before);
		// A delete that removed nothing, count 0, leaves the session unmarked.
		if(count>0) {
			getSession().markChanges();
		}
		return count;
	}

	@Override
	public CursorImpl openCursor() throws JsonException {
		return new CursorImpl(this);
	}

	@Override
	public String toString() {
		return StringUtil.format("Index {0}, {1}", _index.getId(), store);
	}
}
