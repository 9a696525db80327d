/*
 * Looks up one entry in a named index using a key computed by the child node. It returns either
 * the entry's JSON or the result of running an extract node against it. The index cursor is opened
 * on the first evaluation and stored as node data in the query context, so later evaluations in
 * the same context reuse it. findIndex resolves index names relative to the current store, the
 * current database or another database of the session. The merge flag is only stored here and read
 * through shouldMerge.
 */
package com.pelmerio.jsonstore.query.nodes.extract;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes._UnaryOp;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Cursor;
import com.pelmerio.jsonstore.Index;
import com.pelmerio.jsonstore.callback.CursorEntry;
import com.pelmerio.jsonstore.query.CursorRecordQueryContext;
import com.pelmerio.jsonstore.query.SqlQueryContext;

import java.io.Closeable;
import java.io.IOException;

public class OpIndex extends _UnaryOp {
	private String indexName;
	private Node extract;
	private boolean merge;
	/**
	 * Holds the cursor opened for this node so it lasts across evaluations within one query
	 * context.
	 */
	protected static class IndexAccessor implements Closeable {
		private Cursor cursor;
		public IndexAccessor(Cursor c) {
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

	public OpIndex(String indexName, Node key, Node extract, boolean merge) {
		super(key);
		this.indexName = indexName;
		this.extract = extract;
		this.merge = merge;
	}
	public String getIndexName() {
		return indexName;
	}
	public boolean shouldMerge() {
		return merge;
	}



	@Override
	public Object execute(QueryContext queryContext, Object value) throws JsonException {
		// The query context must be a SqlQueryContext, since it is cast to that type before
		// findIndex runs.
		IndexAccessor accessor = (IndexAccessor)queryContext.getNodeData(this);
		if(accessor==null) {
			Index dbIndex = findIndex((SqlQueryContext)queryContext,getIndexName());
			Cursor c = dbIndex.openCursor();
			accessor = new IndexAccessor(c);
			queryContext.setNodeData(this, accessor);
		}
		Cursor c = accessor.getCursor();
		
		// Build the key
		Object keyValues = getNode().execute(queryContext, value);
		
		// And do a lookup
		CursorEntry rec = c.key(keyValues).findOne();
		// When no entry matches the key, null is returned and extract is not run. Otherwise
		// extract is evaluated on the entry's JSON in a sub-context built from that entry.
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
	 * Splits the reference on colons: "idx" uses the current store, "s:idx" uses store s of the
	 * current database, and "db:s:idx" uses store s of database db in the session. Four or more
	 * parts throw a QueryException.
	 */
	protected Index findIndex(SqlQueryContext queryContext, String name) throws JsonException {
		String[] paths = StringUtil.splitString(name,':',false);
		switch(paths.length) {
			case 1: { // Just an Index
				return queryContext.getStore().getIndex(paths[0]);
			}
			case 2: { // store:index
				return queryContext.getDatabase().getStore(paths[0]).getIndex(paths[1]);
			}
			case 3: { // database:store:index
				return queryContext.getDatabase().getSession().getDatabase(paths[0]).getStore(paths[1]).getIndex(paths[2]);
			}
			default: {
				throw new QueryException(null, "Invalid index reference {0}",name); 
			}
		}
	}
	protected String nodeDebugExtra() {
		return indexName;
	}
}
