/*
 * Looks up one entry in a named store using a key computed by the child node. It returns either
 * the entry's JSON or the result of running an extract node against it. The store cursor is opened
 * on the first evaluation and kept as node data in the query context, so later evaluations in the
 * same context reuse it. findstore resolves the name to the current store, a store of the current
 * database, or a store in another database of the session. The merge flag is only stored here and
 * read through shouldMerge.
 */
package com.pelmerio.jsonstore.query.nodes.extract;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes._UnaryOp;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Cursor;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.callback.CursorEntry;
import com.pelmerio.jsonstore.query.CursorRecordQueryContext;
import com.pelmerio.jsonstore.query.SqlQueryContext;

import java.io.Closeable;
import java.io.IOException;

public class OpStore extends _UnaryOp {
	private String storeName;
	private Node extract;
	private boolean merge;
	/**
	 * Holds the cursor opened for this node so it lasts across evaluations within one query
	 * context.
	 */
	protected static class CursorAccessor implements Closeable {
		private Cursor cursor;
		public CursorAccessor(Cursor c) {
			this.cursor = c;
		}
		@Override
		public void close() throws IOException {
			// Nothing to do
		}
		public Cursor getCursor() {
			return cursor;
		}
	}
	
	public OpStore(String storeName, Node key, Node extract, boolean merge) {
		super(key);
		this.storeName = storeName;
		this.extract = extract;
		this.merge = merge;
	}

	public String getStoreName() {
		return storeName;
	}

	public boolean shouldMerge() {
		return merge;
	}
	
	@Override
	public Object execute(QueryContext queryContext, Object value) throws JsonException {
		// The query context must be a SqlQueryContext for the cast below; the first evaluation in
		// a context opens the cursor and later ones reuse it.
		CursorAccessor accessor = (CursorAccessor)queryContext.getNodeData(this);
		if(accessor==null) {
			Store store = findstore((SqlQueryContext)queryContext,getStoreName());
			Cursor c = store.openCursor();
			accessor = new CursorAccessor(c);
			queryContext.setNodeData(this, accessor);
		}
		Cursor c = accessor.getCursor();

		// Build the key
		Object keyValues = getNode().execute(queryContext, value);
		
		// And do a lookup
		CursorEntry rec = c.key(keyValues).findOne();
		// A key with no matching entry yields null and skips extract. A match runs extract on the
		// entry's JSON in a sub-context built from that entry.
		if(rec!=null) {
			if(extract!=null) {
				QueryContext subContext = new CursorRecordQueryContext.SubContext(queryContext, rec);
				return extract.execute(subContext, rec.getJson());
			} else {
				return rec.getJson();
			}
		}
		return null;
	}

	/**
	 * Splits the reference on colons: a single empty part picks the current store, "s" picks store
	 * s of the current database, and "db:s" picks store s of database db in the session. Three or
	 * more parts throw a QueryException.
	 */
	protected Store findstore(SqlQueryContext queryContext, String name) throws JsonException {
		String[] paths = StringUtil.splitString(name,':',false);
		switch(paths.length) {
			case 1: { // Just the store, an empty name means the current one
				if(StringUtil.isEmpty(paths[0])) {
					return queryContext.getStore();
				} else {
					return queryContext.getDatabase().getStore(paths[0]);
				}
			}
			case 2: { // db:store
				return queryContext.getDatabase().getSession().getDatabase(paths[0]).getStore(paths[1]);
			}
			default: {
				throw new QueryException(null, "Invalid store reference {0}",name); 
			}
		}
	}

	protected String nodeDebugExtra() {
		return storeName;
	}

}
