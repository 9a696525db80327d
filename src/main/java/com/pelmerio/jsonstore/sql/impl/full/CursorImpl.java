package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.query.Extraction;
import com.pelmerio.commons.json.query.factories.QueryParametersImpl;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Cursor;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.IdList;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.QueryParams;
import com.pelmerio.jsonstore.callback.CursorEntry;
import com.pelmerio.jsonstore.callback.CursorHandler;
import com.pelmerio.jsonstore.callback.DocumentHandler;
import com.pelmerio.jsonstore.extensions.QueryFactory;
import com.pelmerio.jsonstore.impl.IdListImpl;
import com.pelmerio.jsonstore.local.LocalCursor;
import com.pelmerio.jsonstore.query.CursorRecordQueryContext;
import com.pelmerio.jsonstore.query.SqlExtractionParser;
import com.pelmerio.jsonstore.sql.query.SqlAggregator;
import com.pelmerio.jsonstore.sql.query.SqlQuery;
import com.pelmerio.jsonstore.sql.security.SecurityEntryImpl;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;
import com.pelmerio.sql.drivers.DBDriver;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the basis implementation for the index and store cursors.
 */
public class CursorImpl implements LocalCursor {
	
	
	/**
	 * Specific unid for all responses, when hierarchical search in a page and the database
	 * does no support CTE to read them all.
	 */
	public static final String ALLRESPONSES_CURSOR = "__respcursor__";


	// ================================================================================
	// Parameters that can be set
	// ================================================================================
	
	DatabaseImpl    _database; 
	StoreImpl       _store;
	IndexImpl       _index;
	String          _ftSearch;
	int             _id;
	String          _unid;
	String          _parentId;
	Object          _key;
	Object          _partialKey;
	Object          _startKey;
	boolean         _excludeStart;
	Object          _endKey;
	boolean         _excludeEnd;
	String[]        _tags;
	int             _skip;
	int             _limit;
	String[]        _orderBy;
	boolean         _descending;
	int             _categoryCount;
	int             _categoryStart;
	int             _options;
	int             _hierarchical;
	SubQuery[]      _subQueries;
	String          _query;
	QueryParametersImpl _queryParams;

	SqlQuery        _queryCompiled;
	Extraction      _extractObject;
	SqlAggregator   _aggObject;
	
	String[]		_hierarchySources;
	
	// Depth start. If 0, means that the cursor starts at the root.
	// When not 0, the depth of the entries is offset by this value. 
	int             _depthOffset;    

    public SessionImpl getSession() {
    	return _database.session;
    }
    public DatabaseImpl getDatabase() {
    	return _database;
    }
    public StoreImpl getStore() {
    	return _store;
    }
    public IndexImpl getIndex() {
    	return _index;
    }

    /**
     * Specify a key to exactly match the key of the index.
     */
    public CursorImpl key(Object key) throws JsonException {
    	_key = key;
		return this;
    }
    
    /**
     * Specify a key to partially match the key of the index.
     */
    public CursorImpl partialKey(Object key) throws JsonException {
    	_partialKey = key;
		return this;
    }
    
    /**
     * Searches for the specified tags in the store or index entries.
     */
    public CursorImpl tags(String... tags) throws JsonException {
    	_tags = tags;
		return this;
    }
    
    /**
     * Searches for the documents matching the document id.
     */
    public CursorImpl id(int id) throws JsonException {
    	_id = id;
		return this;
    }
    
    /**
     * Searches for a document with a given unid.
     */
    public CursorImpl unid(String unid) throws JsonException {
    	_unid = unid;
		return this;
    }
    
    /**
     * Searches for all child documents of a parent.
     */
    public CursorImpl parentUnid(String parentId) throws JsonException {
    	_parentId = parentId;
		return this;
    }
    
    /**
     * Searches for all child documents of a parent.
     */
    public CursorImpl parent(Document parent) throws JsonException {
    	if(parent!=null) {
	    	// When in the same StoreId, we just need the parent id
	    	//    Else we need to specify the parent storeid
	    	//
	    	//   We only specify the parent storeid at the key level
	    	if(getStore()!=null && StringUtil.equals(parent.getStore().getId(), getStore().getId())) {
	    		_parentId = parent.getUnid();
	    	} else {
	    		// Example: unid ABC in store notes gives "ABC:notes".
	    		_parentId = parent.getUnid()+":"+parent.getStore().getId();
	    	}
    	} else {
    		_parentId = null;
    	}
		return this;
    }
    
    /**
     * Specify the start key
     */
    public CursorImpl startKey(Object startKey) throws JsonException {
    	return startKey(startKey,false);
    }
    
    /**
     * Specify the start key
     */
    public CursorImpl startKey(Object startKey, boolean excludeStart) throws JsonException {
    	_startKey = startKey;
    	_excludeStart = excludeStart;
		return this;
    }
    
    /**
     * Specify the end key
     */
    public CursorImpl endKey(Object endKey) throws JsonException {
    	return endKey(endKey,false);
    }
    
    /**
     * Specify the end key
     */
    public CursorImpl endKey(Object endKey, boolean excludeEnd) throws JsonException {
    	_endKey = endKey;
    	_excludeEnd = excludeEnd;
		return this;
    }
    
    /**
     * Specify the options to retrieve the cursor entries.
     */
    public CursorImpl options(int options) throws JsonException {
    	_options = options;
		return this;
    }
    
    /**
     * Specify the number of hierarchical levels to retrieve.
     */
    public CursorImpl hierarchical(int hierarchical) throws JsonException {
    	_hierarchical = hierarchical;
		return this;
    }
    
    /**
     * Specify the sources used when reading the hierarchy.
     */
    public CursorImpl hierarchySources(String... filter) throws JsonException {
    	_hierarchySources = filter;
		return this;
    }
    
    /**
     * Specify the range of entries to return.
     */
    public CursorImpl range(int skip, int limit) throws JsonException {
    	_skip = skip;
    	_limit = limit;
		return this;
    }
    
    /**
     * Specify the order by fields.
     */
    public CursorImpl orderBy(String... orderBy) throws JsonException {
    	_orderBy = orderBy;
		return this;
    }
    
    public Cursor categories(int nCat) throws JsonException {
    	_categoryCount = nCat;
    	_categoryStart = 0;
    	return this;
    }
    
    public Cursor categories(int nCat, int start) throws JsonException {
    	_categoryCount = nCat;
    	_categoryStart = start;
    	return this;
    }
    
    /**
     * Specify the ascending order.
     */
    public CursorImpl ascending() throws JsonException {
    	_descending = false;
		return this;
    }
    
    /**
     * Specify the descending order.
     */
    public CursorImpl descending() throws JsonException {
    	_descending = true;
		return this;
    }
    
    /**
     * Specify the order by the full text rank.
     */
    public Cursor orderByFtRank() throws JsonException {
    	return orderBy("_ftRank");
    }

    /**
     * Specify the full text search.
     */
    public CursorImpl ftSearch(String ftSearch) throws JsonException {
    	_ftSearch = ftSearch;
		return this;
    }
    
	public Cursor load(String name) throws JsonException {
    	if(StringUtil.isNotEmpty(name)) {
            QueryFactory f = getSession().getServer().getExtensionRegistry().getQueryFactory();
    		if(f==null) {
    			throw new JsonDBException(null,"Missing Query factory to load query {0}",name);
    		}
    		if(!f.loadQuery(this, name)) {
    			throw new JsonDBException(null,"Query {0} is not available",name);
    		}
    	}
		return this;
	}
    
    @Override
	public CursorImpl aggregate(Object agg) throws JsonException {
    	if(getSession().getJsonFactory().isObject(agg)) {
            agg = getSession().getJsonFactory().toJson(agg);
    	}
    	// The aggregate must be a string or a JSON object converted to one; empty clears it.
    	if(StringUtil.isNotEmpty((String)agg)) {
			_aggObject = new SqlAggregator((String)agg,_database,_store!=null?_store._store:null,_index!=null?_index._index:null);
    	} else {
    		_aggObject = null;
    	}
		return this;
	}

    @Override
	public CursorImpl extract(Object ext) throws JsonException {
    	if(getSession().getJsonFactory().isObject(ext)) {
            ext = getSession().getJsonFactory().toJson(ext);
    	}
    	// An empty extract clears any previous extraction.
    	if(StringUtil.isNotEmpty((String)ext)) {
    		_extractObject = SqlExtractionParser.instance.parse((String)ext);
    	} else {
    		_extractObject = null;
    	}
		return this;
	}
    
    /**
     * Query parameter.
     */
    public CursorImpl query(Object query) throws JsonException {
    	if(getSession().getJsonFactory().isObject(query)) {
            query = getSession().getJsonFactory().toJson(query);
    	}
    	_query = (String)query;
    	// Changing the query or parameters drops the compiled query so getQueryObject recompiles
    	// it with current values.
    	_queryCompiled = null;
    	return this;
    }
    
    public CursorImpl params(Map<String, Object> params) throws JsonException {
    	_queryParams.setParams(params);
    	_queryCompiled = null;
    	return this;
    }
    
    public Cursor param(String name, Object value) throws JsonException {
    	_queryParams.put(name, value);
    	_queryCompiled = null;
    	return this;
    }
    
    public CursorImpl params(Object params) throws JsonException {
    	if(params instanceof Map) {
    		_queryParams.setParams((Map)params);
    	} else if(params instanceof String) {
    		// A string is parsed as JSON and must be an object; anything else clears the
    		// parameters.
    		_queryParams.setParams((Map)JsonJavaFactory.instance.fromJson((String)params));
    	} else {
    		_queryParams.setParams(null);
    	}
    	_queryCompiled = null;
    	return this;
    }
    
    public Cursor subQueries(SubQuery... subQueries) throws JsonException {
		_subQueries = subQueries;
		return this;
    }
    
    public Cursor subQueries(String json) throws JsonException {
    	if(StringUtil.isNotEmpty(json)) {
    		Object o = JsonJavaFactory.instance.fromJson(json);
    		_subQueries = fromJsonSubQueries(o);
    	} else {
        	_subQueries = null;
    	}
    	return this;
    }
    
    /**
     * Returns the count of entries matching the cursor.
     */
    public int count() throws JsonException {
    	return _count(false);
    }
    
    /**
     * Returns the count of entries matching the cursor.
     * The count is limited by the range of the cursor. 
     */
    public int countWithLimit() throws JsonException {
    	return _count(true);
    }
    
    private int _count(boolean withLimit) throws JsonException {
    	SqlQuery _queryObject = getQueryObject();
    	// The count must browse the rows in Java when SQL alone cannot give it: a partial query
    	// filter, Java-side hierarchy expansion without root counting, or a count capped by the
    	// cursor range.
    	if( (_queryObject!=null && (_queryObject.isPartial() || (_options&QUERY_NOSQL)!=0)) ||
    		(_hierarchical>1 && !supportsRecursiveCTE(null) && (_options&RANGE_ROOT)==0) ||
    		(withLimit && hasRange()) ){
    		// The entries have to be browsed to be counted; count() ignores the range
    		int skip = _skip, limit = _limit;
    		try {
    			if(!withLimit) {
    				_skip = _limit = 0;
    			}
    			return _find(null, withLimit ? _limit : 0);
    		} finally {
    			_skip = skip;
    			_limit = limit;
    		}
    	} else {
    		return execQueryCount();
    	}
    }
    
    /**
     * Returns the first entry matching the cursor parameters.
     */
	@Override
	public CursorEntryImpl findOne() throws JsonException {
        SingleRecordHandler handler = new SingleRecordHandler();
		_findEntries(handler, 1);
        return (CursorEntryImpl)handler.entry;
	}
	
    private class SingleRecordHandler implements CursorHandler {
        CursorEntry entry;
        @Override
		public boolean handle(CursorEntry entry) {
            this.entry = entry;
            return false; // stop here
        }
    }
	
	/**
	 * Finds the collection of entries matching the cursor and pass them to an handler.
	 */
    public int find(CursorHandler handler) throws JsonException {
    	return _findEntries(handler, _limit);
    }
	
	/**
     * Returns the document of the first entry matching the cursor.
     */
    public Document findOneDocument() throws JsonException {
    	return findOneDocument(0);
    }
    
    /**
     * Returns the document of the first entry matching the cursor.
     */
    public Document findOneDocument(final int options) throws JsonException {
    	// We need to get the entry options to generate the CursorEntry objects correctly, with the document JSON
    	int oldOptions = _options;
    	try {
    		_options |= DATA_DOCUMENT|DATA_DOCMETA;
        	CursorEntry ce = findOne();
        	return ce!=null ? ce.loadDocument(options) : null;
    	} finally {
    		_options = oldOptions;
    	}
    }
    
    /**
     * Uses the specified handler to compute them.
     */
    public int findDocuments(final DocumentHandler handler) throws JsonException {
    	return findDocuments(0, handler);
    }
    
    /**
     * Passes the documents of the entries matching the cursor to a handler.
     */
    public int findDocuments(final int options, final DocumentHandler handler) throws JsonException {
    	// We need to get the entry options to generate the CursorEntry objects correctly, with the document JSON
    	int oldOptions = _options;
    	try {
    		_options |= DATA_DOCUMENT|DATA_DOCMETA;
        	return find(new CursorHandler() {
        		@Override
    			public boolean handle(CursorEntry entry) throws JsonException {
        			return handler.handle(entry.loadDocument(options));
        		}
        	});
    	} finally {
    		_options = oldOptions;
    	}
    }
    
    /**
     * Return all the entries ids of the selected cursor (based on the doc id).
     */
	public IdList findIds() throws JsonException {
		final IdListImpl list = new IdListImpl();
    	_find( new CursorHandler() {
			@Override
			public boolean handle(CursorEntry entry) throws JsonException {
			    int id = entry.getDocId();
			    if(id!=0) {
			    	list.add(id);
			    }
				return true;
			}
    	}, _limit);
    	return list;
	}
	
    /**
     * Use when the cursor contains documents.
     * Deletes all the documents matching the selection.
     */
    public int deleteAllDocuments(final int options) throws JsonException {
    	// All deletes run in one session transaction; if a delete throws, commit is skipped and
    	// endTransaction runs without it.
    	getSession().startTransaction();
    	try {
    		final int count[] = new int[1];
	    	_find( new CursorHandler() {
				@Override
				public boolean handle(CursorEntry entry) throws JsonException {
					// Each entry is deleted through its own store, since a database wide cursor
					// can mix stores.
					count[0] += getDatabase().getStore(entry.getStoreId()).deleteDocument(entry.getUnid(),options);
					return true;
				}
	    	}, _limit);
	    	getSession().commitTransaction();
	    	return count[0];
    	} finally {
    	   	getSession().endTransaction();
    	}
    }
  
    /**
     * Use when the cursor contain read marks (or documents).
     * Marks all the documents matching the selection as read.
     */
    public void markAllRead(final boolean read) throws JsonException {
    	markAllRead(read,null);
    }
    
    /**
     * Use when the cursor contain read marks (or documents).
     * Marks all the documents matching the selection as read.
     * @param read marks the documents as read, or unread.
     * @param userName if non null, this specifies the name of the user to mark the document as read (Only in read mark mode).
     */
    public void markAllRead(final boolean read, final String userName) throws JsonException {
    	getSession().startTransaction();
    	try {
	    	_find( new CursorHandler() {
				@Override
				public boolean handle(CursorEntry entry) throws JsonException {
		            // Read marks are set per entry in the entry's store, all within one
		            // transaction.
		            _SqlUser.sqlMarkRead(getDatabase().getStore(entry.getStoreId()),entry.getDocId(),read,userName,false);
		            return true;
				}
	    	}, _limit);
	    	getSession().commitTransaction();
    	} finally {
    		getSession().endTransaction();
    	}
    }
    
    /**
	 * Returns the first entry of the collection, in json format.
	 * <p>
	 * This method provides a more convenient way to retrieve the entries of a cursor. By
	 * using this method, or the <code>findJson()</code> method, the call does not need to provide
	 * a {@link CursorHandler} object.
	 * </p>
     */
	public Object findOneJson() throws JsonException {
		CursorEntryImpl e = findOne();
		if(e!=null) {
			Object o = e.createJsonEntry();
			return o;
		}
		return null;
	}
    
    /**
	 * Returns all the entries of a collection in JSON format.
	 * <p>
	 * This method provides a more convenient way to retrieve the entries of a cursor. By
	 * using this method, or the <code>findOneJson()</code> method, the call does not need to provide
	 * a {@link CursorHandler} object.
	 * </p>
     */
	public Object findJson(boolean hierarchical) throws JsonException {
		if(hierarchical) {
			final JsonArray a = new JsonArray();
			final ArrayDeque<JsonObject> stack = new ArrayDeque<JsonObject>();
			find(new CursorHandler() {
				JsonObject current;
				@Override
				public boolean handle(CursorEntry entry) throws JsonException {
					JsonObject o = (JsonObject)entry.createJsonEntry();
					int h = entry.getIndentLevel();
					// The stack holds ancestors of current; popping until its size equals the
					// indent level returns to the parent of the new entry.
					while(h<stack.size()) {
						current = stack.pop();
					}
					// At the same level the entry is a sibling: it goes to the top array at level
					// 0, else to the children of the stack top.
					if(h==stack.size()) {
						if(h==0) {
							a.add(o);
						} else {
							JsonObject p = stack.peek();
							p.getArray("children").add(o);
						}
						current = o;
					} else {
						if(h>stack.size()) {
							// Depth can only increase by one; a jump means the entries did not
							// arrive in depth first order.
							if(h!=stack.size()+1) {
								throw new JsonException(null,"Internal error when generating the hierarchy");
							}
							// The entry becomes the first child of the previous entry, which is
							// then pushed as an ancestor.
							JsonArray a = current.getArray("children");
							if(a==null) {
								a = new JsonArray();
								current.put("children",a);
							}
							a.add(o);
							stack.push(current);
							current = o;
						}
						
					}
					return true;
				}
			});
			return a;
		} else {
			final JsonArray a = new JsonArray();
			find(new CursorHandler() {
				@Override
				public boolean handle(CursorEntry entry) throws JsonException {
					Object o = entry.createJsonEntry();
					a.put(o);
					return true;
				}
			});
			return a;
		}
	}
	
    public CursorImpl(DatabaseImpl database) {
    	_database = database;
    	_queryParams = new QueryParametersImpl();
    }
    
    public CursorImpl(StoreImpl store) {
    	this(store.database);
    	this._store = store;
    }
    
    public CursorImpl(IndexImpl index) {
    	this(index.store);
    	this._index = index;
    }
    
    /**
     * Clones a cursor but discards the parameters.
     */
    private CursorImpl(CursorImpl c) {
    	_database = c._database;
    	_store    = c._store;
    	_index    = c._index;

    	_options  = c._options;
    }
    

    /**
     * Ensure that the query has been compiled.
     */
    public SqlQuery getQueryObject() throws JsonException {
    	// The compiled query is cached until query, params or param reset it; options changed
    	// later are not picked up.
    	if(_queryCompiled!=null) {
    		// we already have it
    		return _queryCompiled;
    	}
    	if(StringUtil.isNotEmpty(_query)) {
    		_queryCompiled = new SqlQueryImpl(_query, getDatabase(), _index!=null ? _index._index : null, _options, _queryParams);
    	}
    	return _queryCompiled;
    }
    public String getQuery() {
		return _query;
	}
	public QueryParametersImpl getQueryParams() {
		return _queryParams;
	}
	public int getOptions() {
    	return _options;
    }
	public boolean hasRange() {
		if(_skip>0 || _limit>0) {
			return true;
		} else {
			return false;
		}
	}

	public String toString() {
		if(_index!=null) {
			return _index.toString();
		}
		if(_store!=null) {
			return _store.toString();
		}
		return _database.toString();
	}
	
	/**
	 * Returns the first sub query with the name, or null.
	 */
	SubQuery findSubQuery(String name) throws JsonException {
		if(_subQueries!=null) {
			for(int i=0; i<_subQueries.length; i++) {
				if(_subQueries[i].getName().equals(name)) {
					return _subQueries[i];
				}
			}
		} 
		return null;
	}


    
    
	//############################################################################
	//############################################################################
	// Specific implementation
	//############################################################################
	//############################################################################
	
	public boolean supportsRecursiveCTE(DBDriver dbDriver) throws JsonException {
		// The option forces the Java hierarchy walk even if the database supports recursive
		// CTE.
		if((_options&HIERARCHY_NOSQL)!=0) {
			return false;
		}
		if(dbDriver==null) {
			dbDriver = getSession().getSqlContext().getDbDriver();
		}
		if(!dbDriver.supportsRecursiveCTE()) {
			return false;
		}
		return true;
	}
	
	public static enum SelectLimit {
		/**
		 * No support for limit/offset
		 */
		NONE,
		/**
		 * Support for the limit keyword
		 */
		LIMITONLY,
		/**
		 * The limit is static
		 */
		LIMITONLY_STATIC,
		/**
		 * Support for limit/offset
		 */
		OFFSETLIMIT
	}

	public SelectLimit supportsOffsetLimit(DBDriver dbDriver) throws JsonException {
    	SqlQuery _queryObject = getQueryObject();
		// Partial queries (and QUERY_NOSQL) filter in Java, so SQL paging would skip or cut rows
		// before the filter; no limit is used then.
		if(_queryObject!=null && (_queryObject.isPartial() || (_options&QUERY_NOSQL)!=0)) {
			return SelectLimit.NONE;
		}
		if(dbDriver==null) {
			dbDriver = getSession().getSqlContext().getDbDriver();
		}
		switch(dbDriver.getSelectLimitSupport()) {
			case NONE: return SelectLimit.NONE;
			case LIMITONLY : return SelectLimit.LIMITONLY;
			case LIMITONLY_STATIC : return SelectLimit.LIMITONLY_STATIC;
			case OFFSETLIMIT : return SelectLimit.OFFSETLIMIT;
		}
		return SelectLimit.NONE;
	}
	
	public boolean supportsFtSearch(DBDriver dbDriver) throws JsonException {
		if(dbDriver==null) {
			dbDriver = getSession().getSqlContext().getDbDriver();
		}
		if(!dbDriver.supportsFullTextSearch()) {
			return false;
		}
		return true;
	}
	
	public boolean supportsRead() throws JsonException {
		// Read status is only read when the option is set and the store has read marks.
		if((_options&DATA_READMARK)==0) {
			return false; // No need to retrieve the unread status
		}
		if(getStore()!=null && !getStore().isReadMarkEnabled()) {
			return false;
		}
		return true;
	}
	
	public boolean supportsWriteAccess() throws JsonException {
		if((_options&DATA_WRITEACC)!=0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean supportsModDates() throws JsonException {
		if((_options&DATA_MODDATES)!=0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean forDocuments() throws JsonException {
		if((_options&DATA_DOCMETA)!=0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Ensure the key object is converted to a string (for index mapping).
	 */
	private String _makeStringKey(Object o) throws JsonException {
		if(o!=null) {
			if(_index!=null) {
				return SessionImpl.keyEncoder.encode(getDatabase(), o, _index._index.getSimpleKeyType());
			} else {
				return o.toString();
			}
		} else {
			throw new JsonDBException(null,"Key value cannot be null, {0}",toString());
		}
	}
	
    
	public String generateMainSQL(boolean count) throws JsonException {
    	return _SqlCursor.sqlCursorStoreSql(this, count);
	}
    
	List<SqlStatement> hierarchicalStatements; // Statements used in recursive mode
    /**
     * Pool of child statements, used like a stack; a new one is only prepared when every existing
     * one is in use by a deeper level, so at most one per depth is created.
     */
    private SqlStatement leaseHierachicalStatements() throws JsonException, SQLException {
    	if(hierarchicalStatements==null) {
    		hierarchicalStatements = new ArrayList<SqlStatement>();
    	}
    	if(hierarchicalStatements.size()>0) {
    		SqlStatement st = hierarchicalStatements.get(hierarchicalStatements.size()-1);
    		hierarchicalStatements.remove(hierarchicalStatements.size()-1);
    		return st;
    	} else {
        	// The child statement comes from a copy that keeps only database, store, index and
        	// options, so the caller's filters, keys and range do not restrict the children; the
        	// special parent unid selects all responses and the actual parent is bound per call.
        	CursorImpl c= new CursorImpl(this).parentUnid(ALLRESPONSES_CURSOR);
        	if(_hierarchySources!=null) {
        		c.hierarchySources(_hierarchySources);
        	}
        	// Children are ordered by unid so the sibling order is stable.
        	c.orderBy("_unid");
        	SqlStatement st = c.createSqlStatement(false);
        	return st;
    	}
    }
    private void releaseHierachicalStatements(SqlStatement st) throws JsonException, SQLException {
		hierarchicalStatements.add(st);
    }
    /**
     * Closes every pooled statement and drops the list, so a later find starts with a fresh pool.
     */
    private void closeHierachicalStatements() {
    	if(hierarchicalStatements!=null) {
    		int count = hierarchicalStatements.size();
    		for(int i=0; i<count; i++) {
    			hierarchicalStatements.get(i).close();
    		}
    		hierarchicalStatements = null;
    	}
    }

    private int _findEntries(CursorHandler handler, int maxRecords) throws JsonException {
    	SqlConnection c = getSession().getConnection();
    	// Reading runs inside a connection transaction so the hierarchy child queries see the same
    	// data as the main query.
    	c.startTransaction();
    	try {
    		// The cursor limit is passed, not maxRecords; findOne therefore relies on its handler
    		// returning false to stop after one entry.
    		int res = _find(handler, _limit);
    		c.commitTransaction();
	        return res;
    	} finally {
    		c.endTransaction();
    	}
    }
    
    private int _find(CursorHandler handler, int maxRecords) throws JsonException {
    	try {
    		CursorRecordQueryContext ctx = null;
    		try {
		    	// The extraction context is only created when an extract is set; it is started
		    	// before the query runs and ended in finally.
		    	if(_extractObject!=null) {
		    		ctx = new CursorRecordQueryContext(this,_queryParams);
		    		ctx.startExecution();
		    	}
		    	SqlResultSet rs = execQuery();
		    	try {
			    	
			    	Executor exec = new Executor(this, ctx, handler, maxRecords);
			    	
			    	// When the generated SQL has no offset parameter the database returned rows
			    	// from the start, so the skip is applied while browsing instead.
			    	if(_skip>0) {
			    		// When the offset is not in the query, then we are left with the Java solution
			    		if(!rs.getStatement().getSql().contains(":offset")) {
			    			exec.skip = _skip;
			    		}
			    	}

			        browseRecords(exec, rs);
			        
			        return exec.count;
			        
		    	} finally {
		    		rs.close();
		    	}
    		} catch(SQLException e) {
                throw new JsonDBException(e,"SQL Error while fetching finding index entry for cursor {0}",toString());
    		} finally {
    			// Pooled child statements are closed here and again by cleanup, so they are
    			// released even when the query fails.
    			closeHierachicalStatements();
       	    	if(ctx!=null) {
    	    		ctx.endExecution();
    	    	}
    		}
    	} finally {
    		cleanup();
    	}
    }
    
    protected void cleanup() {
    	closeHierachicalStatements();
    }
    

    private void browseRecords(Executor exec, SqlResultSet rs) throws JsonException, SQLException {
    	SqlQuery _queryObject = getQueryObject();
    	
    	int maxRecords = exec.maxRecords;
    	// A maxRecords of zero or less means no limit; the count test comes before rs.next() so no
    	// extra row is consumed once the limit is reached.
    	for( ; (maxRecords<=0 || exec.count<maxRecords) && rs.next(); ) {
            // The position is the cursor offset plus the entries already counted, so it stays
            // absolute even when the skip was applied in SQL.
            CursorEntryImpl currentRecord = readRecord(rs, exec.level, _skip+exec.count);
            
            // The query may provide a extra partial filter on the content
            if(_queryObject!=null && (_queryObject.isPartial() || (_options&QUERY_NOSQL)!=0) && currentRecord.hierarchicalLevel==0) {
            	if(!_queryObject.getQuery().evaluateBoolean(new CursorRecordQueryContext(this,_queryParams,currentRecord),currentRecord.getJson())) {
                	// A rejected record is neither counted nor skipped and its children are never
                	// fetched.
                	continue;
            	}
            }


        	// If we potentially skip the parent, then we cannot do this today. We skip
        	// only if the root element has not been skipped already.
            boolean shouldCount = !exec.rootCount || currentRecord.getIndentLevel()==0;
            boolean skipRoot = false;
        	if(exec.skip>0) {
            	if(shouldCount) {
	        		exec.skip--;
	        		// skipRoot marks that this root was skipped, so its children are not fetched
	        		// below; children of a skipped root must not be returned.
	        		skipRoot = true;
            	}
        	} else {
        		if(shouldCount) {
                	// In root counting mode the loop bound is maxRecords-1 because maxRecords was
                	// incremented by one in Executor; reaching it on a new root means the page is
                	// full, so that root and everything after it are dropped.
                	if(exec.rootCount && maxRecords>0 && exec.count>=(maxRecords-1)) {
                		return;
                	}
        			exec.count++;
        		}
	        	if(exec.ctx!=null && !currentRecord.isCategory()) {
	        		// Only execute extract on non categories
	        		exec.ctx.setRoot(currentRecord);
	        		if(currentRecord.getJson()!=null) {
	        			Object newValue = _extractObject.evaluate(exec.ctx, currentRecord.getJson());
	        			currentRecord.setValue(newValue);
	        		}
	        	}
	        	if(exec.handler!=null) {
		            if(!exec.handler.handle(currentRecord)) {
		            	break; // this has been requested explicitly
		            }
	        	}
        	}

        	// Kind of DFS. Need to find direct child before moving to the next sibling
        	if(exec.recursiveHierarchy) {
	            // If the db does not support recursive CTE and:
	            //   - We are interested in querying more that the parent
	            //   - We are not at the maximum of the level
	            //   - We have a valid unid to query
	            //   - The root has not been skipped
        		if(exec.level+1<_hierarchical &&
	            	!currentRecord.isCategory()  &&
	            	(!exec.rootCount || !skipRoot) ) {
	            	// Each nesting depth needs its own open statement while the parent result set
	            	// is still being read, so statements are leased from a pool and returned after
	            	// use rather than shared.
	            	SqlStatement st2 = leaseHierachicalStatements();
	            	try {
	    		        Map<String,Object> params = new HashMap<String,Object>();
	    		        // For responses child, the parent store is defined as the store of the current document
	        	        params.put("pstoreid", currentRecord.getStoreId());
	    	            params.put("parent", currentRecord.getUnid());
	            		SqlResultSet rs2 = st2.executeQuery(params);
	    	            try {
	    	            	// Recursive call to fetch all the parent/child
	            			exec.level++;
	            			browseRecords(exec, rs2);
	            			exec.level--;
	            		} finally {
	            			rs2.close();
	            		}
	            	} finally {
	            		releaseHierachicalStatements(st2);
	            	}
	            }
        	}
        }
    }

    /**
     * Columns are read in a fixed order that must match the SQL built for the same options; adding
     * a column on one side without the other shifts every later read.
     */
    private CursorEntryImpl readRecord(SqlResultSet resultSet, int depth, int position) throws SQLException, JsonException {
    	// Fields: rid, id, storeid, unid, parent store, parent unid, hierarchical level
    	//   then if index: key
    	//   then if document or mod dates: cdate, cuser, mdate, muser, udate
    	//   then if document: repId, seqId, updId, changes
    	//   then: json, readMark
    	//   then for categories: aggregates and keys
    	int cpt=1;
        int rid = resultSet.getInt(cpt++);   // The internal record Id
        int id = resultSet.getInt(cpt++);
        String storeId = resultSet.getString(cpt++);
        String unid = resultSet.getString(cpt++);
        // An id of 0 marks a category row, which has no document unid.
        if(id==0) {
        	// In any case, the unid is not significant for a category entry
        	unid = "";
        }
        String parentStore = resultSet.getString(cpt++);
        String parentUnid = resultSet.getString(cpt++);
        parentUnid = DocumentImpl.makeParentUnid(storeId, parentStore, parentUnid); // Calculate the decorated parent id if necessary
        int hierarchicalLevel = resultSet.getInt(cpt++);
    	// Only document rows get the depth and offset added; for category rows the level is the
    	// number of key columns read below.
    	if(id!=0) {
    		// Take into account the hierarchical parent start level
    		hierarchicalLevel += depth + _depthOffset;
    	}
    	
        String indexKey = null;
        if(_index!=null) {
        	indexKey = resultSet.getString(cpt++);
        }
        
    	Date cdate = null;
        String cuser = null;
        Date mdate = null;
        String muser = null;
        Date udate = null;  
        if(forDocuments() || supportsModDates()) {
            // Dates are stored as long milliseconds.
            cdate = new Date(resultSet.getLong(cpt++));
            cuser = resultSet.getString(cpt++);
            mdate = new Date(resultSet.getLong(cpt++));
            muser = resultSet.getString(cpt++);
            udate = new Date(resultSet.getLong(cpt++));
        }
        
        String repId = null;
        int seqId = 0;
        int updId = 0;
        String changes = null;
        if(forDocuments()) {
            repId = resultSet.getString(cpt++);
            seqId = resultSet.getInt(cpt++);
            updId = resultSet.getInt(cpt++);
            changes = resultSet.getString(cpt++);     
        }
        
        Object jsonValue = JsonJavaFactory.instance.fromJson(resultSet.getString(cpt++));
        boolean read = resultSet.getShort(cpt++)!=0;

        Object key=null;
        if(id==0) {
            JsonObject jsonCat = new JsonObject();
        	if(_aggObject!=null) {
        		// Computes the aggregates as they have been requested explicitly
    			SqlAggregator.Aggregate[] a = _aggObject.getAggregates();
        		for(int i=0; i<a.length; i++) {
        			Object value = resultSet.get(cpt++);
        			// Aggregate columns are always consumed to keep positions aligned, but only
        			// numeric values are kept.
        			if(value instanceof Number) {
        				jsonCat.put(a[i].getFieldName(), value);
        			}
        		}
        	}
        	// For category, we have all the keys and their count
        	JsonArray keys = new JsonArray();
        	// A category at level n carries n key columns; key is the single value at level 1 and
        	// the whole array for deeper levels.
        	for(int i=0; i<hierarchicalLevel; i++) {
                Object val = resultSet.get(cpt++);
                // For Date, re-read the value as a timestamp in the database time zone
                if(val instanceof Date) {
                    // Dates are re-read as timestamps in the database time zone so category keys
                    // do not shift by the JVM time zone.
                    val = resultSet.getTimestamp(cpt-1,getDatabase().getJavaTimeZone());
                }
                Object catKey = getSession().getSqlContext().getDbDriver().readAsJsonPrimitive(val,getDatabase().getJavaTimeZone());
        		if(i==0) {
        			key = catKey;
        		} else {
        			key = keys;
        		}
        		keys.add(catKey);
        	}
        	jsonCat.put("keys", keys);
        	jsonValue = jsonCat;
        } else {
        	if(_index!=null) {
        		// For index, reconstructed the decode key
        		key = SessionImpl.keyEncoder.decode(indexKey,_index._index.getSimpleKeyType());
        	} else {
        		// Else use the unid
        		key = unid;
        	}
        }

		boolean readOnly = false;
		// Read-only is only computed when DATA_WRITEACC asks for write access, and only with
		// security enabled.
		if(supportsWriteAccess()) {
			// Without DATA_DOCUMENT an index entry is checked against the writable document list;
			// otherwise the security fields in the JSON decide.
			if(_index!=null && (getOptions()&DATA_DOCUMENT)==0) {
				// When we don't have to compute the read only status of the document, we just need to check if it appears in the list of the writable documents.
				readOnly = getSession().isSecurityEnabled() &&
							(!getDatabase().canUpdateDocumentNoSession() || !_SqlDocumentRead.sqlDocumentWritable(getDatabase(),id));
			} else {
				readOnly = getSession().isSecurityEnabled() &&
							(!getDatabase().canUpdateDocumentNoSession() || 
							 SecurityEntryImpl.isReadOnly(getDatabase().getDatabaseDef(), jsonValue, getDatabase().getUserContext()) );
			}
		}

        if(_index!=null) {
        	// Index without the document id
            return new CursorEntryImpl.IndexRecord(this, rid, position, id, key, jsonValue, storeId, unid, cdate, cuser, mdate, muser, udate, repId, seqId, updId, changes, parentUnid, hierarchicalLevel, read, readOnly);
        } else {
        	// Store entry with the document id
            return new CursorEntryImpl.DocumentRecord(this, rid, position, id, key, storeId, unid, cdate, cuser, mdate, muser, udate, repId, seqId, updId, changes, parentUnid, jsonValue, hierarchicalLevel, read, readOnly);
        }
    }
    
    private SqlResultSet execQuery() throws JsonException {
		SqlResultSet rs = _execQuery(false);
		return rs;
    }
    
    private int execQueryCount() throws JsonException {
      	SqlResultSet rs = _execQuery(true);
    	try {
    		if(rs.next()) {
    			int l = rs.getInt(1);
    			// The count statement may return several rows, for example one per union branch,
    			// so the rows are summed; an empty result set is an error.
    			while(rs.next()) {
    				l += rs.getInt(1);
    			}
    			return l;
    		} else {
    	        throw new JsonDBException(null,"Invalid result set while querying the count of entries in a cursor, {0}",toString());
    		}
    	} finally {
    		rs.close();
    	}
    }
    
    public String explain(boolean count) throws JsonException {
    	DBDriver dbDriver = getSession().getSqlContext().getDbDriver();
    	// Only PostgreSQL and SQLite are supported; the plan rows are joined with new lines.
    	if(dbDriver.getDatabaseType()==DBDriver.DbType.POSTGRESQL) {
    		SqlResultSet rs = _execQueryExplainPostgresql(count);
    		StringBuilder b = new StringBuilder();
    		while(rs.next()) {
    			if(b.length()>0) {
    				b.append("\n");
    			}
    			b.append(rs.getString(1));
    		}
    		return b.toString();
    	} else if(dbDriver.getDatabaseType()==DBDriver.DbType.SQLITE) {
    		SqlResultSet rs = _execQueryExplainSqlite(count);
    		StringBuilder b = new StringBuilder();
    		while(rs.next()) {
    			if(b.length()>0) {
    				b.append("\n");
    			}
    			b.append(rs.getString(1));
    		}
    		return b.toString();
    	} else {
    		throw new JsonException(null,"Query explanation not available for database {0}",dbDriver.getDatabaseType());
    	}
    }
    private SqlResultSet _execQueryExplainPostgresql(boolean countOnly) throws JsonException {
        try {
			String sql = new StringBuilder().append("EXPLAIN ANALYSE ").append(_SqlCursor.sqlCursorStoreSql(this, countOnly)).toString();
			SqlStatement pstmt = getSession().getConnection().prepareStatement(sql,0);
	        
			Map<String,Object> params = createSqlParams(countOnly);
			SqlResultSet rs = pstmt.executeQuery(params);
			rs.setCloseStatement(true);
			return rs;
	        
		} catch (SQLException e) {
	        throw new JsonDBException(e,"SQL exception while executing query for Cursor {0}",toString());
		}
    }
    private SqlResultSet _execQueryExplainSqlite(boolean countOnly) throws JsonException {
        try {
			String sql = new StringBuilder().append("EXPLAIN QUERY PLAN ").append(_SqlCursor.sqlCursorStoreSql(this, countOnly)).toString();
			SqlStatement pstmt = getSession().getConnection().prepareStatement(sql,0);
	        
			Map<String,Object> params = createSqlParams(countOnly);
			SqlResultSet rs = pstmt.executeQuery(params);
			rs.setCloseStatement(true);
			return rs;
	        
		} catch (SQLException e) {
	        throw new JsonDBException(e,"SQL exception while executing query for Cursor {0}",toString());
		}
    }
    private SqlResultSet _execQuery(boolean countOnly) throws JsonException {
        try {
			SqlStatement pstmt = createSqlStatement(countOnly);
	        
			Map<String,Object> params = createSqlParams(countOnly);
			SqlResultSet rs = pstmt.executeQuery(params);
			// Closing the result set also closes its statement; the caller must close it.
			rs.setCloseStatement(true);
			return rs;

		} catch (SQLException e) {
	        throw new JsonDBException(e,"SQL exception while executing query for Cursor {0}",toString());
		}
    }

    private SqlStatement createSqlStatement(boolean countOnly) throws JsonException, SQLException {
    	// Full text search is checked before building SQL so an unsupported database fails with a
    	// clear message.
    	if(StringUtil.isNotEmpty(_ftSearch)) {
    		if(!supportsFtSearch(null)) {
    	        throw new JsonDBException(null,"This database does not support full text search, {0}",toString());
    		}
    	}
        return _SqlCursor.sqlCursorStoreStatement(this, countOnly);
    }
    
    private Map<String,Object> createSqlParams(boolean countOnly) throws JsonException, SQLException {
        HashMap<String,Object> params = new HashMap<String,Object>();
    	// Full text search parameter, when not inlined in the SQL
    	if( !_SqlCursor.isInlineFTQuery(this) && StringUtil.isNotEmpty(_ftSearch)) {
    		params.put("ftsearch",_ftSearch);
    	}
        params.put("user",getSession().getUser().getDn());
        params.put("instid",getDatabase().getInstanceId());

        if(_key!=null) { 
        	if(_index==null) {
        		// When no index, a parameter is created for each key value
        		int l = _SqlCursor.arrayLength(_key);
        		for(int i=0; i<l; i++) {
        	        params.put(_SqlCursor.arrayParam("key",i),_SqlCursor.arrayValue(_key, i));
        		}
        	} else {
    	        params.put("key",_makeStringKey(_key));
        	}
        }
        if(_partialKey!=null) {
        	if(_index==null) {
        		// When no index, a parameter is created for each key value
        		int l = _SqlCursor.arrayLength(_partialKey);
        		for(int i=0; i<l; i++) {
        			String value = _SqlCursor.arrayValue(_partialKey, i).toString();
        			// Only the last element of a partial key gets the LIKE wildcard, so the
        			// leading parts match exactly and only the last one as a prefix.
        			if(i==(l-1)) {
        				value += getSession().getSqlContext().getDbDriver().getLikeMultipleChar();
        			}
        	        params.put(_SqlCursor.arrayParam("partialkey",i),value);
        		}
        	} else {
    	        // With an index the whole encoded key is matched as a prefix.
    	        params.put("partialkey",_makeStringKey(_partialKey)+getSession().getSqlContext().getDbDriver().getLikeMultipleChar());
        	}
        }
        
        // Only a single tag is passed as a parameter
        if(_tags!=null && _tags.length==1) {
        	params.put("tag", _tags[0]);
        }
        if(_id>0) {
        	params.put("docid", _id);
        }
        if(StringUtil.isNotEmpty(_unid)) {
        	params.put("unid", _unid);
        }
        // "*" means any parent, so no parent filter parameter is bound.
        if(StringUtil.isNotEmpty(_parentId) && !_parentId.equals("*")) {
        	String pStoreId = null;
        	String parentId = _parentId;
        	// Text after the first colon is the parent store; without one the cursor's store is
        	// used, and a database wide cursor then cannot resolve it.
        	int pos = _parentId.indexOf(':');
        	if(pos>=0) {
        		pStoreId = parentId.substring(pos+1);
        		parentId = parentId.substring(0,pos);
        	} else {
        		// Use the store of the cursor
        		if(getStore()==null) {
        			throw new JsonException(null,"The parent store id must be provided if the cursor is database wide");
        		} else {
        			pStoreId = getStore().getId();
        		}
        	}
        	params.put("pstoreid", pStoreId);
        	params.put("parent", parentId);
        }
        if(_startKey!=null) {
        	if(_index==null) {
        		// When no index, a parameter is created for each key value
        		int l = _SqlCursor.arrayLength(_startKey);
        		for(int i=0; i<l; i++) {
        	        params.put(_SqlCursor.arrayParam("startkey",i),_SqlCursor.arrayValue(_startKey, i));
        		}
        	} else {
                params.put("startkey",_makeStringKey(_startKey));
        	}
        }
        if(_endKey!=null) {
        	if(_index==null) {
        		// When no index, a parameter is created for each key value
        		int l = _SqlCursor.arrayLength(_endKey);
        		for(int i=0; i<l; i++) {
        	        params.put(_SqlCursor.arrayParam("endkey",i),_SqlCursor.arrayValue(_endKey, i));
        		}
        	} else {
        		params.put("endkey",_makeStringKey(_endKey));
        	}
        }
        
        // Query parameters
        if( (_options&QUERY_NOSQL)==0 ) {
            if( _queryParams!=null && !_queryParams.isEmpty() ) {
            	params.putAll(_queryParams.getParams());
            }
        	SqlQuery _queryObject = getQueryObject();
            if( _queryObject!=null && _queryObject.hasParams() ) {
            	params.putAll(_queryObject.getParams());
            }
        }
        
        // Skip and Limit
        int skip = _skip > 0 ? _skip : 0;
        int limit = _limit > 0 ? _limit : DEFAULT_LIMIT;
		params.put("offset", skip);
		params.put("limit", limit);
		params.put("fetch",skip+limit);
		
        return params;
    }

    
    /**
     * Same computation as the fetch parameter, for code that needs it without building parameters.
     */
    public int getFetch() {
    	int skip = _skip > 0 ? _skip : 0;
        int limit = _limit > 0 ? _limit : DEFAULT_LIMIT;
        return skip + limit;
    }
    
    public Object toJson() throws JsonException {
        JsonObject o = new JsonObject();
        if(_ftSearch!=null) {
        	o.putString("ftSearch", _ftSearch);
        }
        if(_id>0) {
            o.putInt("id", _id);
        }
        if(_unid!=null) {
            o.putString("unid", _unid);
        }
        if(_parentId!=null) {
        	o.putString("parentId", _parentId);
        }
        if(_key!=null) {
        	o.put("key",arrayOrValue(_key));
        }
        if(_partialKey!=null) {
            o.put("partialKey", arrayOrValue(_partialKey));
        }
        if(_startKey!=null) {
            o.put("startKey", arrayOrValue(_startKey));
        }
        if(_excludeStart) {
            o.putBoolean("excludeStart", _excludeStart);
        }
        if(_endKey!=null) {
            o.put("endKey", arrayOrValue(_endKey));
        }
        if(_excludeEnd) {
            o.putBoolean("excludeEnd", _excludeEnd);
        }
        if(StringArray.isNotEmpty(_tags)) {
            o.putArray("tags",new JsonArray(_tags));
        }
        if(_skip>0) {
            o.putInt("skip",_skip);
        }
        if(_limit>0) {
            o.putInt("limit",_limit);
        }
        if(StringArray.isNotEmpty(_orderBy)) {
            o.putArray("orderBy",new JsonArray(_orderBy));
        }
        if(_descending) {
            o.putBoolean("descending", _descending);
        }
        if(_categoryCount!=0) {
            o.putInt("categoryCount", _categoryCount);
        }
        if(_categoryStart!=0) {
            o.putInt("categoryStart", _categoryStart);
        }
        if(_options!=0) {
            o.putInt("options", _options);
        }
        if(_hierarchical!=0) {
            o.putInt("hierarchical", _hierarchical);
        }
        if(StringArray.isNotEmpty(_hierarchySources)) {
            o.putArray("hierarchySources",new JsonArray(_hierarchySources));
        }
        if(_query!=null) {
            o.putString("query", _query);
        }
        if(!_queryParams.isEmpty()) {
            o.putString("params", JsonJavaFactory.instance.toJson(_queryParams.getParams()));
        }
        if(_extractObject!=null) {
            o.putString("extract", _extractObject.asJsonString());
        }
        if(_aggObject!=null) {
            o.putString("aggregate", _aggObject.toJson());
        }
        if(_subQueries!=null) {
            o.putArray("subQueries", toJsonSubQueries(_subQueries));
        }
        
        
        return o;
    }
    
    private Object arrayOrValue(Object v) {
    	// Key arrays are Object arrays as built by asKey; other values are written as is.
    	if(v.getClass().isArray()) {
    		return new JsonArray((Object[])v);
    	}
    	return v;
    }
    
    private JsonArray toJsonSubQueries(SubQuery[] all) throws JsonException {
    	if(all.length>0) {
    		JsonArray a = new JsonArray();
    		// Iterates the field, not the argument; both are the same array where this is called.
    		for(int i=0; i<_subQueries.length; i++) {
    			CursorImpl lkCursor = ((CursorImpl)_subQueries[i].getCursor());
    			JsonObject l = new JsonObject();
    			JsonObject jc = (JsonObject)_subQueries[i].getCursor().toJson();
    			if(lkCursor._store!=null) {
    				jc.putString("store", lkCursor._store.getId());
    			}
    			if(lkCursor._index!=null) {
    				jc.putString("index", lkCursor._index.getId());
    			}
    			l.putString("name", _subQueries[i].getName());
    			l.putObject("cursor", jc);
    			l.putInt("type", _subQueries[i].getType());
    			String[] p = _subQueries[i].getParams();
    			if(StringArray.isNotEmpty(p)) {
        			l.put("params",new JsonArray(p));
    			}
    			a.add(l);
    		}
    		return a;
    	} else {
    		return null;
    	}
    }
    
    public void fromJson(Object _json) throws JsonException {
    	if(_json instanceof String) {
            _json = JsonJavaFactory.instance.fromJson((String)_json);
    	}
    	if(!(_json instanceof JsonObject)) {
	        throw new JsonException(null,"Parameter is not a string or a JSON object");
    	}
    	JsonObject o = (JsonObject)_json;
    	
    	// The store is only replaced when present; other fields are always overwritten, with
    	// missing entries reset to defaults.
    	if(o.containsKey("store")) {
    		this._store = _database.getStore(o.getString("store"));
    	}
    	
    	_ftSearch = o.getString("ftSearch");
    	_id = o.getInt("id");
    	_unid = o.getString("unid");
    	_parentId = o.getString("parentId");
    	_key = asKey(o.get("key"));
    	_partialKey = asKey(o.get("partialKey"));
    	_startKey = asKey(o.get("startKey"));
    	_excludeStart = o.getBoolean("excludeStart");
    	_endKey = asKey(o.get("endKey"));
    	_excludeEnd = o.getBoolean("excludeEnd");
    	_tags = asStringArray(o.get("tags"));
    	_skip = o.getInt("skip");
    	_limit = o.getInt("limit");
    	_orderBy = asStringArray(o.get("orderBy"));
    	_descending = o.getBoolean("descending");
    	_categoryCount = o.getInt("categoryCount");
    	_categoryStart = o.getInt("categoryStart");
    	_options = QueryParams.CURSOR_OPTIONS.asInt(o.get("options"));
    	_hierarchical = o.getInt("hierarchical");
    	_hierarchySources = asStringArray(o.get("hierarchySources"));
    	// These go through their setters so strings are parsed and cached compilations reset.
    	query(o.get("query"));
    	params(o.get("params"));
    	extract(o.get("extract"));
    	aggregate(o.get("aggregate"));
    	_subQueries = fromJsonSubQueries(o.getArray("subQueries")); 
    }
    
    private SubQuery[] fromJsonSubQueries(Object o) throws JsonException {
    	if(o!=null) {
 	       JsonArray a = JsonArray.asArray(o);
 	       if(!a.isEmpty()) {
 	    	   SubQuery[] res = new SubQuery[a.size()];
 	    	   for(int i=0; i<res.length; i++) {
		    	   Cursor lkCursor = null;
 	        	   JsonObject js = a.getObject(i);
 	        	   JsonObject jc = js.getObject("cursor");
 	        	   // Each sub query cursor is rebuilt on its store, or on that store's index when
 	        	   // one is named, then filled from its JSON.
 	        	   StoreImpl store = getDatabase().getStore(jc.getString("store"));
 	        	   String index = jc.getString("index");
 	        	   if(StringUtil.isEmpty(index)) {
 	        		  lkCursor = new CursorImpl(store);
 	        	   } else {
 	        		  lkCursor = new CursorImpl(store.getIndex(index));
 	        	   }
 	        	   ((CursorImpl)lkCursor).fromJson(jc);
 	        	   res[i] = new SubQuery(js.getString("name"), lkCursor, js.getInt("type"), asStringArray(js.get("params")));
 	    	   }
 	    	   return res;
 	       }
 	    }
    	return null;
    }
    
    private String[] asStringArray(Object a) {
    	if(a!=null) {
    		if(a instanceof String) {
    			// A string is split on commas, e.g. "a,b" gives two entries; null or another type
    			// gives an empty array.
    			return StringUtil.splitString((String)a, ',');
    		}
    		if(a instanceof JsonArray) {
    			JsonArray l = (JsonArray)a;
    			String[] r = new String[l.size()];
    			for(int i=0; i<r.length; i++) {
    				r[i] = l.getString(i);
    			}
    			return r;
    		}
    	}
    	return StringArray.EMPTY_ARRAY;
    }
    
    private Object asKey(Object v) {
    	// JSON arrays become Object arrays, the form _SqlCursor reads element by element for
    	// multi-part keys.
    	if(v instanceof JsonArray) {
    		JsonArray a = (JsonArray)v;
    		Object[] r = new Object[a.length()];
    		for(int i=0; i<r.length; i++) {
    			r[i] = a.get(i);
    		}
    		return r;
    	} else {
    		return v;
    	}
    }
    
    // ######################################################################
    // ######################################################################
    // ######################################################################
    // ######################################################################

    private static final class Executor {
    	private CursorImpl cursor;
    	private CursorRecordQueryContext ctx;
    	private CursorHandler handler;
    	private boolean recursiveHierarchy;
    	private boolean rootCount;
    	private int count;
    	private int maxRecords;
    	private int level;
    	private int skip;
    	
    	Executor(CursorImpl cursor, CursorRecordQueryContext ctx, CursorHandler handler, int maxRecords) throws JsonException {
    		this.cursor  = cursor;
    		this.ctx     = ctx;
    		this.handler = handler;
    		this.maxRecords = maxRecords;
        	// Hierarchy is walked in Java, one child query per record, only when more than one
        	// level is requested and the database cannot do it with a recursive CTE (or
        	// HIERARCHY_NOSQL disables it).
        	this.recursiveHierarchy = (cursor._hierarchical>1 && !cursor.supportsRecursiveCTE(null));
        	// With RANGE_ROOT the skip and limit count root entries only; children of a counted
        	// root do not consume the limit.
        	this.rootCount = (cursor._options&RANGE_ROOT)!=0;
            // Example: limit 10 with root counting gives maxRecords 11, and browseRecords stops
            // once count reaches 10 on the next root, so all children of the tenth root are still
            // delivered.
            if(rootCount && maxRecords>0) {
            	// We force one more iteration, so that the handler says when to stop or not.
            	// when rootCount is true, this does not make sense to have a limit of 10, if you have 100 responses.
            	this.maxRecords++;
            }
    	}
    }
}
