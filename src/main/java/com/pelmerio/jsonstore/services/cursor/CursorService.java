/*
 * Builds a Cursor from an HTTP request and streams its results back as JSON or as an exported
 * table. GET and DELETE requests take the cursor definition from the query string, while POST
 * requests take it from the JSON body, optionally on top of a saved named cursor. The cursor is
 * opened on the index if one is set, else on the store, else on the database. The method code
 * fixed at construction then picks one handler. Most handlers iterate through CursorHandler or
 * DocumentHandler callbacks and write each entry to the response as it arrives, passing it through
 * the optional content filter first.
 */
package com.pelmerio.jsonstore.services.cursor;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.dataexport.CsvExporter;
import com.pelmerio.commons.util.dataexport.TableExporter;
import com.pelmerio.jsonstore.Cursor;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.IdList;
import com.pelmerio.jsonstore.Index;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.QueryParams;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.callback.CursorEntry;
import com.pelmerio.jsonstore.callback.CursorHandler;
import com.pelmerio.jsonstore.callback.DocumentHandler;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;
import com.pelmerio.jsonstore.services.JsonStoreServiceFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Service used to execute cursors.
 */
public class CursorService extends AbstractJsonDBService {
	/**
	 * Codes that select the handler run by process(); a value outside 0..9 matches no case, so
	 * nothing is written.
	 */
	public static final int METHOD_COUNT    = 0;
	public static final int METHOD_ONE      = 1;
	public static final int METHOD_ALL      = 2;
	public static final int METHOD_IDS      = 3;
	public static final int METHOD_DELETE   = 4;
	public static final int METHOD_MARKALLREAD   = 5;
	public static final int METHOD_ONEDOC   = 6;
	public static final int METHOD_ALLDOCS   = 7;
	public static final int METHOD_ALLJSON   = 8;
	public static final int METHOD_EXPORT   = 9;
	
	// Default number of entries returned in a cursor when no valid limit is given
	public static final int DEFAULT_LIMIT = 100;
	
	/**
	 * All fields are set once by the constructor; store and index may be null, but database is
	 * used unconditionally by getFileName and as the last fallback in createCursor, and a null
	 * filter means entries are written unfiltered.
	 */
	private JsonStoreServiceFactory factory;
	private Database 				database;
	private Store 					store;
	private Index 					index;
	private int 					method;
	private CursorContentFilter		filter;
	
	public CursorService(JsonStoreServiceFactory factory, Database database, Store store, Index index, int method, CursorContentFilter filter) {
		this.factory = factory;
		this.database = database;
		this.store = store;
		this.index = index;
		this.method = method;
		this.filter = filter;
	}
	
	public JsonStoreServiceFactory getFactory() {
		return factory;
	}
	
	public Database getDatabase() {
		return database;
	}
	
	public Store getStore() {
		return store;
	}
	
	public Index getIndex() {
		return index;
	}
	
	public int getMethod() {
		return method;
	}
	
	public CursorContentFilter getContentFilter() {
		return filter;
	}

    /**
     * Only the way the cursor is read differs between verbs; any verb other than GET, DELETE or
     * POST is rejected before a cursor is opened.
     */
    @Override
    public void service(HttpServiceContext context) {
    	if(context.isGet() || context.isDelete()) {	// deleteall is a DELETE, its cursor in the query string
    		processGET(context);
    	} else if(context.isPost()) {
    		processPOST(context);
    	} else {
    		throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
    	}
    }

    /**
     * JsonException and IOException from building or running the cursor are both turned into an
     * HTTP 500 error; processPOST does the same.
     */
    public void processGET(HttpServiceContext context) {
		try {
			Cursor c = createCursorUrl(context);
			process(context,c);
		} catch (JsonException ex) {
			throw HttpServiceError.error500(ex);
		} catch (IOException ex) {
			throw HttpServiceError.error500(ex);
		}
    }

    public void processPOST(HttpServiceContext context) {
		try {
			Cursor c = createCursorBody(context);
			process(context,c);
		} catch (JsonException ex) {
			throw HttpServiceError.error500(ex);
		} catch (IOException ex) {
			throw HttpServiceError.error500(ex);
		}
    }

    /**
     * service() sends DELETE requests here too, so the delete and mark-read handlers re-check the
     * verb: a GET on a delete service is rejected, while the other methods accept any verb that
     * reached this point.
     */
    public void process(HttpServiceContext context, Cursor c) throws JsonException, IOException {
		switch( method ) {
			case METHOD_COUNT: {
				processCount(context,c);
				break;
			}
			case METHOD_ONE: {
				processOne(context,c);
				break;
			}
			case METHOD_ALL: {
				processAll(context,c);
				break;
			}
			case METHOD_IDS: {
				processIds(context,c);
				break;
			}
			case METHOD_DELETE: {
	    		if(!context.isDelete()){
	        		throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
	        	}
				processDelete(context,c);
				break;
			}
			case METHOD_MARKALLREAD: {
	    		if(!context.isPost()){
	        		throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
	        	}
				processMarkAllRead(context,c);
				break;
			}
			case METHOD_ONEDOC: {
				processAllDocs(context,c,true,false);
				break;
			}
			case METHOD_ALLDOCS: {
				processAllDocs(context,c,false,false);
				break;
			}
			case METHOD_ALLJSON: {
				processAllDocs(context,c,false,true);
				break;
			}
			case METHOD_EXPORT: {
				processExport(context,c);
				break;
			}
		}
    }
	/**
	 * With countlimit=true the count uses countWithLimit, otherwise count; the reply is a single
	 * object such as {"count":12}.
	 */
	protected void processCount(HttpServiceContext context, Cursor c) throws JsonException, IOException {
		boolean limit = context.getQueryParameterBoolean("countlimit");
		int count = (limit ? c.countWithLimit() : c.count());
		JsonObject object = new JsonObject();
		object.put("count", count);
    	JsonWriter jw = context.getJsonWriter();
    	jw.outValue(object);
    	jw.flush();
	}
	
	/**
	 * When findOne returns null, only the flush runs, so the response body stays empty rather than
	 * holding a JSON null.
	 */
	protected void processOne(HttpServiceContext context, Cursor c) throws JsonException, IOException {
		CursorEntry e = c.findOne();
    	JsonWriter jw = context.getJsonWriter();
    	if(e!=null) {
    		// Filter the results
    		if(getContentFilter()!=null) {
    			getContentFilter().filter(e);
    		}
        	jw.startObject();
        	e.writeEntryProperties(jw);
            jw.endObject();
    	}
    	jw.flush();
	}

	/**
	 * The array wrapper is written here for both shapes: with jsontree the items are nested trees,
	 * otherwise one flat object per entry.
	 */
	protected void processAll(final HttpServiceContext context, final Cursor c) throws JsonException, IOException {
    	JsonWriter jw = context.getJsonWriter();
    	
		boolean jsonTree = context.getQueryParameterBoolean("jsontree");

    	jw.startArray();
    	
    	if(jsonTree) {
    		writeJsonTree(jw,c);
    	} else {
	    
	    	// handle may only throw JsonException, so write errors are wrapped in JsonDBException;
	    	// returning true keeps the iteration going.
	    	c.find( new CursorHandler() {
	            @Override
	            public boolean handle(CursorEntry entry) throws JsonException {
	            	// Filter the results
	        		if(getContentFilter()!=null) {
	        			getContentFilter().filter(entry);
	        		}

	            	try {
			        	jw.startArrayItem();
			            jw.startObject();
			            entry.writeEntryProperties(jw);
			            jw.endObject();
			        	jw.endArrayItem();
	            	} catch(IOException ex) {
		            	throw new JsonDBException(ex);
	            	}
	                return true;
	            }
	    	});
    	}

    	jw.endArray();
    	jw.flush();
	}

	/**
	 * The options parameter selects load options and jsonfields selects the fields for asJson;
	 * contentOnly writes the raw document JSON and ignores those field flags.
	 */
	protected void processAllDocs(final HttpServiceContext context, Cursor c, final boolean oneDoc, final boolean contentOnly) throws JsonException, IOException {
    	final JsonWriter jw = context.getJsonWriter();
    	
    	int loadOptions = QueryParams.LOAD_OPTIONS.asInt(context.getQueryParameterString("options"));
    	final int flags = QueryParams.CONTENT_OPTIONS.asInt(context.getQueryParameterString("jsonfields"));
    	
    	// In oneDoc mode no array is written, so the response is a bare value, or nothing if the
    	// cursor finds no document.
    	if(!oneDoc) {
	    	jw.startArray();
    	}
    	c.findDocuments(loadOptions,new DocumentHandler() {
    		public boolean handle(Document document) throws JsonException {
	            	// Filter the results
	        		if(getContentFilter()!=null) {
	        			getContentFilter().filter(document);
	        		}
					try {
						if(!oneDoc) {
				        	jw.startArrayItem();
			            }
			            Object json = (contentOnly ? document.getJson() : document.asJson(flags));
			            jw.outValue(json);
						if(!oneDoc) {
				        	jw.endArrayItem();
			            }
					} catch (IOException ex) {
		            	throw new JsonDBException(ex);
					}
					// Returning false stops findDocuments after the first document in oneDoc mode,
					// which keeps the bare-value output to a single value.
					return !oneDoc;
    			}
    	});
    	if(!oneDoc) {
	    	jw.endArray();
    	}
    	jw.flush();
	}
	
	/**
	 * Tree node for writeJsonTree; children stays null for a leaf and is created on the first
	 * child, and out() writes a children property only when it is not null.
	 */
	static class Entry {
		Entry(CursorEntry e) {
			this.e = e;
		}
		CursorEntry e;
		List<Entry> children;
	}
	
	/**
	 * Rebuilds the hierarchy from each entry's indent level in cursor order. The stack holds the
	 * ancestors of current, so its size equals current's level. A finished top-level tree is
	 * written as soon as the next level-0 entry arrives, so only one root is held at a time.
	 * Example with levels 0,1,2,1,0 for A,B,C,D,E: A becomes root, B is a child of A, C a child of
	 * B, then D pops back to A and joins A's children, and E causes A's tree to be written and
	 * becomes the new root.
	 */
	private void writeJsonTree(JsonWriter jw, Cursor c) throws JsonException {
		// One-element array so the anonymous handler can replace the root.
		final Entry[] root = new Entry[1];
		// Entry stack
		final ArrayDeque<Entry> stack = new ArrayDeque<Entry>();
		
		// Build the node tree
		c.find(new CursorHandler() {
			Entry current;
			@Override
			public boolean handle(final CursorEntry entry) throws JsonException {
				Entry node = new Entry(entry);
				if(getContentFilter()!=null) {
        			getContentFilter().filter(entry);
        		}
				int h = entry.getIndentLevel();
				// Pops back up to the entry's level; the popped node becomes current but is
				// replaced below.
				while(h<stack.size() ) {
					current = stack.pop();
				}
				if(h==stack.size()) {
					if(h==0) {
						if(root[0]!=null) {
							try {
								jw.startArrayItem();
								out(jw,root[0]);
								jw.endArrayItem();
							} catch (IOException ex) {
				            	throw new JsonDBException(ex);
							}
						}
						root[0] = node;
					} else {
						// The peeked node was pushed only after a child was added to it, so its
						// children list already exists.
						stack.peek().children.add(node);
					}
					current = node;
				} else if(h>stack.size()) {
					// A level may only go one deeper than the previous entry, and a first entry
					// cannot start below level 0; levels 0 then 2 throw here.
					if(h!=stack.size()+1 || current==null) {
						throw new JsonException(null,"Internal error when generating the hierarchy");
					}
					List<Entry> childList = current.children;
					if(childList==null) {
						childList = current.children = new ArrayList<Entry>();
					}
					childList.add(node);
					stack.push(current);
					current = node;
				}
		        return true;
		    }
		});
		
		// Out the tree!
		try {
			// The last root is never followed by another level-0 entry, so it is written after
			// iteration ends.
			if(root[0]!=null) {
				jw.startArrayItem();
				out(jw,root[0]);
				jw.endArrayItem();
			}
		} catch (IOException ex) {
        	throw new JsonDBException(ex);
		}
	}

	/**
	 * Writes depth first, with recursion as deep as the tree; each node's own properties come
	 * before its children array.
	 */
	private void out(JsonWriter jw, Entry e) throws JsonException, IOException {
		jw.startObject();
			e.e.writeEntryProperties(jw);
			if(e.children!=null) {
				jw.startProperty("children");
				jw.startArray();
				for(int i=0; i<e.children.size(); i++) {
						jw.startArrayItem();
						out(jw,e.children.get(i));
						jw.endArrayItem();
				}
				jw.endArray();
				jw.endProperty();
			}
		jw.endObject();
	}
	
	/**
	 * Writes ids as a flat array of integers; the content filter is not applied to ids.
	 */
	protected void processIds(HttpServiceContext context, Cursor c) throws JsonException, IOException {
		IdList l = c.findIds();
		JsonWriter jw = context.getJsonWriter();
		jw.startArray();
		int count = l.size();
		for(int i=0; i<count; i++) {
			jw.outArrayInt(l.get(i));
		}
		jw.endArray();
		jw.flush();
	}

	protected void processDelete(HttpServiceContext context, Cursor c) throws JsonException, IOException {
    	// Get the parameters
    	int deleteOptions = QueryParams.DELETE_OPTIONS.asInt(context.getQueryParameterString("options"));
		int del = c.deleteAllDocuments(deleteOptions);
		JsonObject o = new JsonObject();
		o.put("count",del);
		context.emitJson(o);
	}

	protected void processMarkAllRead(HttpServiceContext context, Cursor c) throws JsonException, IOException {
    	// The read flag and user both come from the query string even for POST, and the reply is a
    	// JSON null.
    	boolean read = context.getQueryParameterBoolean("read");
    	String user = context.getQueryParameterString("user");
    	c.markAllRead(read,user);
		context.emitNullJson();
	}

	protected void processExport(final HttpServiceContext context, final Cursor c) throws JsonException, IOException {
		// Compute the exporter to use
		String format = context.getQueryParameterString("format");
		// An empty format falls back to CSV; a non-empty format for which createExporter returns
		// null raises the error below.
		TableExporter exporter = (StringUtil.isNotEmpty(format)
				? TableExporter.createExporter(format)
				: new CsvExporter());
		if(exporter==null) {
			throw new JsonDBException(null,"Unknown export format {0}",format);
		}

		String _columns = context.getQueryParameterString("columns");
		// We need some column
		if(StringUtil.isEmpty(_columns)) {
			throw new JsonDBException(null,"Empty column list");
		}
		final String[] columns = parseList(_columns);

		final String[] ftitles;
		String _titles = context.getQueryParameterString("titles");
		// Simple case: "true" means same titles as columns
		if(StringUtil.equals(_titles,"true")) {
			ftitles = columns;
		} else {
			ftitles = (StringUtil.isEmpty(_titles) ? null : parseList(_titles));
		}

		if(ftitles!=null) {
			exporter.setColumnTitles(true);
		}
		
		// Rows are CursorEntry objects, and each column value is looked up by column name with
		// e.get.
		TableExporter.DataModel model = new TableExporter.DataModel() {
			@Override
			public int getColumnCount(Object o) {
				return (columns!=null ? columns.length : 0);
			}
			@Override
			public Object getColumnValue(Object o, int col) throws JsonException {
				CursorEntry e = (CursorEntry)o;
				if(columns!=null) {
					return e.get(columns[col]);
				}
				return null;
			}
			@Override
			public String getColumnTitle(int col) {
				return (ftitles!=null ? ftitles[col] : "");
			}
		};
		
		// Send it to the servlet
		context.setResponseStatus(200);
		context.emitNoCacheHeader();
		String ct = exporter.getMimeType();
		if(StringUtil.isNotEmpty(ct)) {
			context.setContentType(ct);
		}
		// getFileName gives databaseId or databaseId_storeId, which the exporter turns into the
		// attachment name.
		context.setResponseHeader("Content-Disposition", StringUtil.format("attachment; filename=\"{0}\"",exporter.getFileName(getFileName())));
		
		Writer w = context.getWriter();
		exporter.startExport(w);
		
		try {
			exporter.exportTitles(w,model);
			exporter.startExportRows(w);
		    
				c.find( new CursorHandler() {
					@Override
					public boolean handle(CursorEntry entry) throws JsonException {
		            	// Filter the results
		        		if(getContentFilter()!=null) {
		        			getContentFilter().filter(entry);
		        		}

		            	try {
			            	// Category rows from categorized cursors are skipped; only document
			            	// rows are exported.
			            	if(!entry.isCategory()) {
			            		exporter.exportRow(w,model,entry);
			            	}
		            	} catch(IOException ex) {
			            	throw new JsonDBException(ex);
		            	}
		                return true;
		            }
			});
			exporter.endExportRows(w);
		} finally {
			// Runs even when iteration throws, so the exporter always gets its end call.
			exporter.endExport(w);
		}
		
		w.flush();
	}
	/**
	 * A value starting with "[" is read as a JSON array whose items must be strings, since they
	 * are stored into a String array, e.g. ["a","b"]; any other value is split on commas, e.g. a,b
	 * gives {"a","b"}.
	 */
	private String[] parseList(String value) throws JsonException {
		if(value.startsWith("[")){
			List<?> l = JsonArray.fromJson(value);
			return l.toArray(new String[l.size()]);
		} else {
			return StringUtil.splitString(value,',');
		}
	}

	private String getFileName() throws JsonException {
		StringBuilder b = new StringBuilder();
		b.append(getDatabase().getId());
		Store st = getStore();
		if(st!=null) {
			b.append('_');
			b.append(st.getId());
		}
		return b.toString();
	}
	
	
	/**
	 * Each parameter is applied only when it is non-empty, or non-zero for numbers, and a named
	 * cursor is loaded first so that the later parameters are applied on top of it; an id of 0 is
	 * treated as absent.
	 */
	protected Cursor createCursorUrl(HttpServiceContext context) throws JsonException {
		Cursor c = createCursor(context);
		
		String name = context.getQueryParameterString("name");
		if(StringUtil.isNotEmpty(name)) {
			c.load(name);
		}
		String ftsearch = context.getQueryParameterString("ftsearch");
		if(StringUtil.isNotEmpty(ftsearch)) {
			c.ftSearch(ftsearch);
		}
		int id = context.getQueryParameterInt("id");
		if(id!=0) {
			c.id(id);
		}
		String unid = context.getQueryParameterString("unid");
		if(StringUtil.isNotEmpty(unid)) {
			c.unid(unid);
		}
		String parentId = context.getQueryParameterString("parentid");
		if(StringUtil.isNotEmpty(parentId)) {
			c.parentUnid(parentId);
		}
		String key = context.getQueryParameterString("key");
		if(StringUtil.isNotEmpty(key)) {
			c.key(keyFromString(key));
		}
		String partialKey = context.getQueryParameterString("partialkey");
		if(StringUtil.isNotEmpty(partialKey)) {
			c.partialKey(keyFromString(partialKey));
		}
		String tags = context.getQueryParameterString("tags");
		if(StringUtil.isNotEmpty(tags)) {
			c.tags(StringUtil.splitString(tags,','));
		}
		String startKey = context.getQueryParameterString("startkey");
		if(StringUtil.isNotEmpty(startKey)) {
			c.startKey(keyFromString(startKey), context.getQueryParameterBoolean("excludestart"));
		}
		String endKey = context.getQueryParameterString("endkey");
		if(StringUtil.isNotEmpty(endKey)) {
			c.endKey(keyFromString(endKey), context.getQueryParameterBoolean("excludeend"));
		}
		int skip = context.getQueryParameterInt("skip");
		// The range is applied even when neither value is given; skip=-5&limit=-1 gives
		// range(0,100).
		if(skip<0) {
			skip = 0;
		}
		int limit = context.getQueryParameterInt("limit");
		if(limit<0) {
			limit = DEFAULT_LIMIT;
		}
		c.range(skip,limit);
		int hierarchical = context.getQueryParameterInt("hierarchical");
		// Hierarchy is enabled only for positive values; categories apply when either the count or
		// the start is non-zero.
		if(hierarchical>0) {
			c.hierarchical(hierarchical);
		}
		String hIndexes = context.getQueryParameterString("hierarchysources");
		if(StringUtil.isNotEmpty(hIndexes)) {
			c.hierarchySources(StringUtil.splitString(hIndexes,','));
		}
		int categoryCount = context.getQueryParameterInt("categorycount");
		int categoryStart = context.getQueryParameterInt("categorystart");
		if(categoryCount!=0 || categoryStart!=0) {
			c.categories(categoryCount,categoryStart);
		}
		if(context.getQueryParameterBoolean("descending")) {
			c.descending();
		}
		String orderBy = context.getQueryParameterString("orderby");
		if(StringUtil.isNotEmpty(orderBy)) {
			c.orderBy(StringUtil.splitString(orderBy,',',true));
		}
		String options = context.getQueryParameterString("options");
		if(StringUtil.isNotEmpty(options)) {
			c.options(QueryParams.CURSOR_OPTIONS.asInt(options));
		}
		String query = context.getQueryParameterString("query");
		if(StringUtil.isNotEmpty(query)) {
			c.query(query);
		}
    	String params = context.getQueryParameterString("params");
    	if(StringUtil.isNotEmpty(params)) {
    		c.params(JsonObject.fromJson(params));
    	}
    	String extract = context.getQueryParameterString("extract");
    	if(StringUtil.isNotEmpty(extract)) {
    		c.extract(extract);
    	}
    	String agg = context.getQueryParameterString("aggregate");
    	if(StringUtil.isNotEmpty(agg)) {
    		c.aggregate(agg);
    	}
    	String subQueries = context.getQueryParameterString("subqueries");
    	if(StringUtil.isNotEmpty(subQueries)) {
    		c.subQueries(subQueries);
    	}

		return c;
	}
	
	/**
	 * Convert a key string to an object
	 */
	public static Object keyFromString(String key) throws JsonException {
		// Parse the key back
		try {
			// A key that parses as JSON becomes that JSON value, so a number or an array can be
			// used as a key; text that fails to parse, such as abc, is used as the plain string.
			return JsonJavaFactory.instance.fromJson(key);
		} catch(JsonException ex) {
			return key;
		}
	}
	
	
	/**
	 * The body, when present, must be a JSON object because of the cast.
	 */
	protected Cursor createCursorBody(HttpServiceContext context) throws JsonException {
		Cursor c = createCursor(context);
		
		JsonObject json = (JsonObject)context.getContentAsJson();
		
		// A name in the query string wins over a name in the body.
		String name = context.getQueryParameterString("name");
		if(StringUtil.isEmpty(name) && json!=null) {
			name = json.getString("name");
		}
		if(StringUtil.isNotEmpty(name)) {
			c.load(name);			

			// If we have specific overrides, apply them
			if(json!=null) {
				// Use a case insensitive object
				JsonObject.CaseInsensitive o = new JsonObject.CaseInsensitive();
				// The saved definition is copied first and the body second, so body properties
				// replace saved ones even when their letter case differs.
				o.putAll((JsonObject)c.toJson());
				o.putAll(json);
				c.fromJson(o);
			}
		} else {
			// Else, use the definition
			if(json!=null) {
				// Without a name the body alone defines the cursor; with no body either, the
				// cursor stays as opened.
				c.fromJson(json);			
			}
		}
		
		return c;
	}
	
	/**
	 * Open a new cursor.
	 */
	protected Cursor createCursor(HttpServiceContext context) throws JsonException {
		Cursor c;
		// The most specific scope wins: index, then store, then database.
		if(getIndex()!=null) {
			c = getIndex().openCursor();
		} else if (getStore()!=null) {
			c = getStore().openCursor();
		} else {
			c = getDatabase().openCursor();
		}
		return c;
	}

}
