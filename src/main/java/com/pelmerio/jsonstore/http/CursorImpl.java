/*
 * Represents a query on a remote database, store or index whose fluent setters only fill fields,
 * then hands the whole cursor to HttpStoreClient when count, find, findIds, deleteAllDocuments or
 * markAllRead runs. Results return as JSON and are wrapped in CursorEntryImpl, through which
 * findDocuments and findOneDocument load documents. toJson writes only the fields that differ from
 * their defaults and recurses into sub-query cursors, adding their store and index names. fromJson
 * rebuilds the fields from such an object, and fromJsonSubQueries uses those names to recreate
 * each sub-query cursor on the right store or index.
 */
package com.pelmerio.jsonstore.http;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Cursor;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.IdList;
import com.pelmerio.jsonstore.QueryParams;
import com.pelmerio.jsonstore.callback.CursorEntry;
import com.pelmerio.jsonstore.callback.CursorHandler;
import com.pelmerio.jsonstore.callback.DocumentHandler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP cursor: the parameters are kept here and sent to the server's cursor routes (count,
 * entry, entries, ids, deleteall, markallread) as the JSON body of toJson(), which the server
 * reads back with its own cursor's fromJson().
 */
public class CursorImpl implements Cursor {

	/**
	 * _database is set by every constructor; _store and _index only when the cursor is built on a
	 * store or an index.
	 */
	DatabaseImpl	_database;
	StoreImpl		_store;
	IndexImpl		_index;
	String			_name;
	String			_ftSearch;
	/**
	 * 0 means no id: toJson sends "id" only when it is positive.
	 */
	int				_id;
	String			_unid;
	String			_parentId;
	Object			_key;
	Object			_partialKey;
	Object			_startKey;
	boolean			_excludeStart;
	Object			_endKey;
	boolean			_excludeEnd;
	String[]		_tags;
	/**
	 * _skip and _limit are sent only when greater than 0, so 0 leaves the server's default range.
	 */
	int				_skip;
	int				_limit;
	String[]		_orderBy;
	boolean			_descending;
	int				_categoryCount;
	int				_categoryStart;
	/**
	 * Cursor flag bits; fromJson also accepts them as names through QueryParams.CURSOR_OPTIONS.
	 */
	int				_options;
	int				_hierarchical;
	String[]		_hierarchySources;
	/**
	 * The query, extract and aggregate values are kept as JSON text, converted by asJsonString.
	 */
	String			_queryString;
	/**
	 * Keeps insertion order; created on the first param call and sent as one JSON string.
	 */
	Map<String,Object> _params;
	String			_extractString;
	String			_aggString;
	SubQuery[]		_subQueries;

	public CursorImpl(DatabaseImpl database) {
		_database = database;
	}
	public CursorImpl(StoreImpl store) {
		this(store._database);
		_store = store;
	}
	/**
	 * Chains through the store constructor, so an index cursor also gets _store from index._store
	 * and _database from that store.
	 */
	public CursorImpl(IndexImpl index) {
		this(index._store);
		_index = index;
	}

	@Override
	public SessionImpl getSession() {
		return _database._session;
	}
	@Override
	public DatabaseImpl getDatabase() {
		return _database;
	}
	@Override
	public StoreImpl getStore() {
		return _store;
	}
	@Override
	public IndexImpl getIndex() {
		return _index;
	}
	HttpStoreClient getHttpStoreClient() {
		return _database.getHttpStoreClient();
	}

	// ================================================================================
	// Parameters
	// ================================================================================

	@Override
	public CursorImpl key(Object key) throws JsonException {
		_key = key;
		return this;
	}
	@Override
	public CursorImpl partialKey(Object key) throws JsonException {
		_partialKey = key;
		return this;
	}
	@Override
	public CursorImpl parentUnid(String parentUnid) throws JsonException {
		_parentId = parentUnid;
		return this;
	}
	/**
	 * A parent in another store is named "unid:store", as the local cursor does.
	 */
	@Override
	public CursorImpl parent(Document parent) throws JsonException {
		if(parent==null) {
			_parentId = null;
		} else if(_store!=null && StringUtil.equals(parent.getStore().getId(), _store.getId())) {
			_parentId = parent.getUnid();
		} else {
			_parentId = parent.getUnid()+STORE_UNID_SEP+parent.getStore().getId();
		}
		return this;
	}
	@Override
	public CursorImpl tags(String... tags) throws JsonException {
		_tags = tags;
		return this;
	}
	@Override
	public CursorImpl id(int id) throws JsonException {
		_id = id;
		return this;
	}
	@Override
	public CursorImpl unid(String unid) throws JsonException {
		_unid = unid;
		return this;
	}
	@Override
	public CursorImpl startKey(Object key) throws JsonException {
		return startKey(key,false);
	}
	@Override
	public CursorImpl startKey(Object key, boolean excludeStart) throws JsonException {
		_startKey = key;
		_excludeStart = excludeStart;
		return this;
	}
	@Override
	public CursorImpl endKey(Object key) throws JsonException {
		return endKey(key,false);
	}
	@Override
	public CursorImpl endKey(Object key, boolean excludeEnd) throws JsonException {
		_endKey = key;
		_excludeEnd = excludeEnd;
		return this;
	}
	@Override
	public CursorImpl options(int options) throws JsonException {
		_options = options;
		return this;
	}
	@Override
	public CursorImpl hierarchical(int depth) throws JsonException {
		_hierarchical = depth;
		return this;
	}
	@Override
	public CursorImpl hierarchySources(String... hierarchySources) throws JsonException {
		_hierarchySources = hierarchySources;
		return this;
	}
	@Override
	public CursorImpl range(int skip, int limit) throws JsonException {
		_skip = skip;
		_limit = limit;
		return this;
	}
	@Override
	public CursorImpl ftSearch(String search) throws JsonException {
		_ftSearch = search;
		return this;
	}
	/**
	 * The saved cursor is loaded by the server: only its name is sent.
	 */
	@Override
	public CursorImpl load(String name) throws JsonException {
		_name = name;
		return this;
	}
	@Override
	public CursorImpl query(Object query) throws JsonException {
		// A JSON object is stored as its text; null or an empty string clears the query.
		_queryString = asJsonString(query);
		return this;
	}
	@Override
	public CursorImpl params(Map<String,Object> params) throws JsonException {
		// Adds to the parameters already set without removing any; a null map changes nothing.
		if(params!=null) {
			for(Map.Entry<String,Object> e: params.entrySet()) {
				param(e.getKey(),e.getValue());
			}
		}
		return this;
	}
	@Override
	public CursorImpl param(String name, Object value) throws JsonException {
		if(_params==null) {
			_params = new LinkedHashMap<String,Object>();
		}
		_params.put(name,value);
		return this;
	}
	@Override
	public CursorImpl orderBy(String... orderby) throws JsonException {
		_orderBy = orderby;
		return this;
	}
	@Override
	public CursorImpl categories(int levels) throws JsonException {
		return categories(levels,0);
	}
	@Override
	public CursorImpl categories(int levels, int categoryStart) throws JsonException {
		_categoryCount = levels;
		_categoryStart = categoryStart;
		return this;
	}
	@Override
	public CursorImpl ascending() throws JsonException {
		_descending = false;
		return this;
	}
	@Override
	public CursorImpl descending() throws JsonException {
		_descending = true;
		return this;
	}
	@Override
	public CursorImpl orderByFtRank() throws JsonException {
		// Replaces any earlier orderBy with the single "_ftRank" column.
		return orderBy("_ftRank");
	}
	@Override
	public CursorImpl aggregate(Object fieldsDesc) throws JsonException {
		_aggString = asJsonString(fieldsDesc);
		return this;
	}
	@Override
	public CursorImpl extract(Object fieldsDesc) throws JsonException {
		_extractString = asJsonString(fieldsDesc);
		return this;
	}
	@Override
	public CursorImpl subQueries(SubQuery... subQueries) throws JsonException {
		_subQueries = subQueries;
		return this;
	}
	@Override
	public CursorImpl subQueries(String json) throws JsonException {
		// Null or empty text clears the sub-queries; otherwise the text is parsed by the session
		// and rebuilt by fromJsonSubQueries.
		_subQueries = StringUtil.isNotEmpty(json) ? fromJsonSubQueries(getSession().fromJson(json)) : null;
		return this;
	}
	/**
	 * Returns the first sub-query with that name, or null when none matches or none are set.
	 */
	public SubQuery findSubQuery(String name) {
		if(_subQueries!=null) {
			for(SubQuery sq: _subQueries) {
				if(StringUtil.equals(sq.getName(), name)) {
					return sq;
				}
			}
		}
		return null;
	}

	// ================================================================================
	// Execution, by the server
	// ================================================================================

	@Override
	public int count() throws JsonException {
		// The server answers with an object whose "count" property holds the result;
		// countWithLimit passes true to ask for a count bounded by the limit.
		return getHttpStoreClient().count(this,false).getInt("count");
	}
	@Override
	public int countWithLimit() throws JsonException {
		return getHttpStoreClient().count(this,true).getInt("count");
	}
	@Override
	public CursorEntryImpl findOne() throws JsonException {
		JsonObject o = getHttpStoreClient().findOneJson(this);
		return o!=null ? new CursorEntryImpl(this,o) : null;
	}
	/**
	 * The entries are read in one request, then passed to the handler until it answers false.
	 */
	@Override
	public int find(CursorHandler handler) throws JsonException {
		// All entries arrive in one array before the handler runs; count includes the entry for
		// which the handler returned false, so with 5 entries and false on the third the result is
		// 3, and a null handler counts all 5.
		JsonArray a = getHttpStoreClient().findJson(this,false);
		int count = 0;
		if(a!=null) {
			for(int i=0; i<a.length(); i++) {
				count++;
				if(handler!=null && !handler.handle(new CursorEntryImpl(this,a.getObject(i)))) {
					break;
				}
			}
		}
		return count;
	}
	@Override
	public DocumentImpl findOneDocument() throws JsonException {
		return findOneDocument(0);
	}
	@Override
	public DocumentImpl findOneDocument(int options) throws JsonException {
		CursorEntryImpl e = findOne();
		// Loads the document of the first entry with the given DOCUMENT_* options, or returns null
		// when the server finds no entry.
		return e!=null ? e.loadDocument(options) : null;
	}
	@Override
	public int findDocuments(DocumentHandler docHandler) throws JsonException {
		return findDocuments(0,docHandler);
	}
	@Override
	public int findDocuments(final int options, final DocumentHandler docHandler) throws JsonException {
		return find(new CursorHandler() {
			@Override
			public boolean handle(CursorEntry entry) throws JsonException {
				// Each entry loads its document before docHandler sees it, and docHandler's false
				// result stops find.
				return docHandler.handle(entry.loadDocument(options));
			}
		});
	}
	@Override
	public IdList findIds() throws JsonException {
		return getHttpStoreClient().findIds(this);
	}
	@Override
	public Object findOneJson() throws JsonException {
		return getHttpStoreClient().findOneJson(this);
	}
	@Override
	public Object findJson(boolean hierarchical) throws JsonException {
		return getHttpStoreClient().findJson(this,hierarchical);
	}
	@Override
	public int deleteAllDocuments(int options) throws JsonException {
		// Runs before the request, so if it throws, nothing is sent to the server.
		_database.checkDeleteDocument();
		return getHttpStoreClient().deleteCursor(this,options);
	}
	@Override
	public void markAllRead(boolean read) throws JsonException {
		// A null user is passed on to the client as is.
		markAllRead(read,null);
	}
	@Override
	public void markAllRead(boolean read, String user) throws JsonException {
		getHttpStoreClient().markAllRead(this,read,user);
	}

	// ================================================================================
	// JSON, with the property names of the local cursor
	// ================================================================================

	@Override
	public Object toJson() throws JsonException {
		// Only non-default values are written and omitted ones take the server's defaults; for
		// example, skip 0 with limit 20 gives just "limit":20.
		JsonObject o = new JsonObject();
		if(_name!=null) {
			o.putString("name", _name);
		}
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
			// An Object[] key becomes a JsonArray and a single value is written as is; asKey turns
			// the array back.
			o.put("key", arrayOrValue(_key));
		}
		if(_partialKey!=null) {
			o.put("partialKey", arrayOrValue(_partialKey));
		}
		if(_startKey!=null) {
			o.put("startKey", arrayOrValue(_startKey));
		}
		if(_excludeStart) {
			o.putBoolean("excludeStart", true);
		}
		if(_endKey!=null) {
			o.put("endKey", arrayOrValue(_endKey));
		}
		if(_excludeEnd) {
			o.putBoolean("excludeEnd", true);
		}
		if(StringArray.isNotEmpty(_tags)) {
			o.putArray("tags", new JsonArray(_tags));
		}
		if(_skip>0) {
			o.putInt("skip", _skip);
		}
		if(_limit>0) {
			o.putInt("limit", _limit);
		}
		if(StringArray.isNotEmpty(_orderBy)) {
			o.putArray("orderBy", new JsonArray(_orderBy));
		}
		if(_descending) {
			o.putBoolean("descending", true);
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
			o.putArray("hierarchySources", new JsonArray(_hierarchySources));
		}
		if(_queryString!=null) {
			o.putString("query", _queryString);
		}
		if(_params!=null && !_params.isEmpty()) {
			// The params map is sent as JSON text in a string property; fromJson accepts either
			// text or a map.
			o.putString("params", getSession().toJson(_params));
		}
		if(_extractString!=null) {
			o.putString("extract", _extractString);
		}
		if(_aggString!=null) {
			o.putString("aggregate", _aggString);
		}
		if(_subQueries!=null && _subQueries.length>0) {
			JsonArray a = new JsonArray();
			for(SubQuery sq: _subQueries) {
				// Sub-query cursors must be CursorImpl; their own toJson carries no store or
				// index, so the names are added here for fromJsonSubQueries to find the right
				// store and index.
				CursorImpl c = (CursorImpl)sq.getCursor();
				JsonObject jc = (JsonObject)c.toJson();
				if(c._store!=null) {
					jc.putString("store", c._store._name);
				}
				if(c._index!=null) {
					jc.putString("index", c._index._name);
				}
				JsonObject l = new JsonObject();
				l.putString("name", sq.getName());
				l.putObject("cursor", jc);
				l.putInt("type", sq.getType());
				if(StringArray.isNotEmpty(sq.getParams())) {
					l.put("params", new JsonArray(sq.getParams()));
				}
				a.add(l);
			}
			o.putArray("subQueries", a);
		}
		return o;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void fromJson(Object json) throws JsonException {
		// Accepts JSON text, parsed by the session, or a JsonObject; anything else throws.
		if(json instanceof String) {
			json = getSession().fromJson((String)json);
		}
		if(!(json instanceof JsonObject)) {
			throw new JsonException(null,"Parameter is not a string or a JSON object");
		}
		JsonObject o = (JsonObject)json;
		// _store changes only when "store" is present, and _index is never changed here.
		if(o.containsKey("store")) {
			_store = _database.getStore(o.getString("store"));
		}
		// Each query field is assigned whether or not its property is present, so an absent
		// property replaces any value set earlier.
		_name = o.getString("name");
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
		// Accepts a number, numeric text or names such as "value|nullslast"; null or blank gives
		// 0, and an unknown name throws IllegalArgumentException.
		_options = QueryParams.CURSOR_OPTIONS.asInt(o.get("options"));
		_hierarchical = o.getInt("hierarchical");
		_hierarchySources = asStringArray(o.get("hierarchySources"));
		// query, extract and aggregate go through their setters, so objects become JSON text and
		// empty text clears them.
		query(o.get("query"));
		Object p = o.get("params");
		if(p instanceof String) {
			p = getSession().fromJson((String)p);
		}
		// Copies the parsed map into a new LinkedHashMap; a value that is not a map clears the
		// params.
		_params = p instanceof Map<?,?> ? new LinkedHashMap<String,Object>((Map<String,Object>)p) : null;
		extract(o.get("extract"));
		aggregate(o.get("aggregate"));
		_subQueries = fromJsonSubQueries(o.get("subQueries"));
	}

	private SubQuery[] fromJsonSubQueries(Object o) throws JsonException {
		// Null or an empty array gives null, not an empty array, so toJson writes no "subQueries".
		JsonArray a = o!=null ? JsonArray.asArray(o) : null;
		if(a==null || a.isEmpty()) {
			return null;
		}
		SubQuery[] res = new SubQuery[a.size()];
		for(int i=0; i<res.length; i++) {
			JsonObject js = a.getObject(i);
			JsonObject jc = js.getObject("cursor");
			StoreImpl store = _database.getStore(jc.getString("store"));
			String index = jc.getString("index");
			// Each cursor object needs a "store" name; an index cursor is built only when "index"
			// is non-empty, and c.fromJson then fills its parameters recursively.
			CursorImpl c = StringUtil.isEmpty(index) ? new CursorImpl(store) : new CursorImpl(store.getIndex(index));
			c.fromJson(jc);
			res[i] = new SubQuery(js.getString("name"), c, js.getInt("type"), asStringArray(js.get("params")));
		}
		return res;
	}

	/**
	 * JSON values are sent as their text; null or empty text clears the value.
	 */
	private String asJsonString(Object v) throws JsonException {
		// A non-string value is serialized by the session; the cast below holds because v is then
		// a String or null.
		if(v!=null && !(v instanceof String)) {
			v = getSession().toJson(v);
		}
		return StringUtil.isNotEmpty((String)v) ? (String)v : null;
	}
	private static Object arrayOrValue(Object v) {
		return v.getClass().isArray() ? new JsonArray((Object[])v) : v;
	}
	private static Object asKey(Object v) {
		return v instanceof JsonArray ? ((JsonArray)v).toArray() : v;
	}
	private static String[] asStringArray(Object a) {
		// Text is split on ',', so "a,b" gives {"a","b"}; a JsonArray gives its strings, and any
		// other value gives null.
		if(a instanceof String) {
			return StringUtil.splitString((String)a, ',');
		}
		if(a instanceof JsonArray) {
			return ((JsonArray)a).toStringArray();
		}
		return null;
	}
}
