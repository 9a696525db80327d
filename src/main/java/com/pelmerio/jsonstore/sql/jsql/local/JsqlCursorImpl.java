/*
 * Runs a JSQL or native SQL query on the session's connection and turns each result row into JSON.
 * The builder methods (query or nativeQuery, database, range, params, param, filter, extract) only
 * store settings. find, findOneJson and findJson then execute the statement, convert each row with
 * loadRow, apply the optional filter and extraction in memory, and honour skip and limit.
 * getNativeSql decides which SQL text is sent, generating it from JSQL when no native text is set.
 * toJson and fromJson save and restore the settings.
 */
package com.pelmerio.jsonstore.sql.jsql.local;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.json.query.Extraction;
import com.pelmerio.commons.json.query.Query;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.parser.ExtractionParser;
import com.pelmerio.commons.json.query.parser.QueryParser;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.JsqlCursor;
import com.pelmerio.jsonstore.LocalJSqlCursor;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.extensions.JsqlQueryFactory;
import com.pelmerio.jsonstore.jsql.JsqlEntry;
import com.pelmerio.jsonstore.jsql.JsqlHandler;
import com.pelmerio.jsonstore.jsql.JsqlHandlerWithMetadata;
import com.pelmerio.jsonstore.sql.ISqlSession;
import com.pelmerio.jsonstore.sql.SqlJsonDriver;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * JSQL Cursor implementation.
 * <p>
 * This cursor implementation can be used with a local session only.
 * </p>
 *
 */
public class JsqlCursorImpl implements LocalJSqlCursor {

	/**
	 * Both parsers are static, so every cursor instance shares the same two parser objects.
	 */
	public static QueryParser queryParser = new QueryParser();
	public static ExtractionParser extractionParser = new ExtractionParser();

	/**
	 * find, findOneJson and findJson create one per run only when a filter or extraction is set,
	 * and use null otherwise.
	 */
	public static class JsonQueryContext extends QueryContext {
	}
	
	/**
	 * Read-only view of the result set's current row, handed to a JsqlHandler by find, which
	 * advances the result set and sets pos between handler calls.
	 */
	private class JsqlEntryImpl implements JsqlEntry {
		private QueryContext queryContext;
		/**
		 * Zero-based index of the row among those handed to the handler, written by find.
		 */
		private int pos;
		private SqlResultSet rs;
		
		private JsqlEntryImpl(QueryContext queryContext, SqlResultSet rs) {
			this.queryContext = queryContext;
			this.rs = rs;
		}
		
		public int getPosition() throws JsonException {
			return pos;
		}
		
		/**
		 * Indexes here are zero-based while the result set's are one-based, so index 0 reads
		 * column 1.
		 */
		public Object getColumn(int index) throws JsonException {
			return rs.get(index+1);
		}
		
		/**
		 * Case-insensitive linear scan of the column names; the first match wins when names
		 * repeat, and null is returned when none matches.
		 */
		public Object getColumn(String columnName) throws JsonException {
			int cc = rs.getColumnCount();
			for(int i=1; i<=cc; i++) {
				if(rs.getColumnName(i).equalsIgnoreCase(columnName)) {
					return rs.get(i);
				}
			}
			return null;
		}
		
		/**
		 * find hands its handler only the rows the filter keeps, so the filter is not checked again here.
		 */
		public JsonObject getObject() throws JsonException {
			JsonObject row = (JsonObject)loadRow(rs,false);
			if(extract!=null) {
				row = (JsonObject)extract.evaluate(queryContext, row);
			}
			return row;
		}
		
		public JsonArray getArray() throws JsonException {
			// Array rows hold values in column order without names, so neither a filter nor an
			// extraction is applied; either one being set makes this method throw after the row is
			// read.
			JsonArray row = (JsonArray)loadRow(rs,true);
			if(filter!=null) {
				throw new JsonDBException(null, "Filters are currently only supported with Objects, not Arrays");
			}
			if(extract!=null) {
				throw new JsonDBException(null, "Extractions are currently only supported with Objects, not Arrays");
			}
			return row;
		}
	}
	
    private Session session;
    private ISqlSession sqlSession;
    private String database;
    
    /**
     * query and nativeQuery each clear the other; getNativeSql prefers nativeSql whenever it is
     * set.
     */
    private String sql;
    private String nativeSql;
    /**
     * A skip of zero or less skips nothing; a limit of zero or less means no limit, and find and
     * findJson then overwrite this field with Integer.MAX_VALUE, which a later toJson writes out.
     */
    private int skip;
    private int limit;
    private Map<String,Object> queryParams;
    
    
    private Query filter;
    private Extraction extract;
    
	public JsqlCursorImpl(Session session) {
		this.session = session;
        this.sqlSession = (ISqlSession)session;
    }
	
	@Override
	public LocalJSqlCursor load(String name) throws JsonException {
		// An empty name leaves the cursor as it is; otherwise the server's JsqlQueryFactory must
		// exist and its loadQuery must return true, or a JsonDBException is raised.
		if(StringUtil.isNotEmpty(name)) {
			JsqlQueryFactory f = sqlSession.getServer().getExtensionRegistry().getJsqlQueryFactory();
			if(f==null) {
				throw new JsonDBException(null, "Missing JSQL Query factory to load query {0}",name);
			}
			if(!f.loadQuery(this, name)) {
				throw new JsonDBException(null, "JSQL Query {0} is not available",name);
			}
		}
		return this;
	}

	
	@Override
	public Session getSession() {
		return session;
	}

	@Override
	public String getDatabase() {
		return database;
	}
	
	@Override
	public JsqlCursor database(String dbName) throws JsonException {
		this.database = dbName;
		return this;
	}
	
	@Override
    public JsqlCursorImpl query(String sql) throws JsonException {
    	this.sql = sql;
    	this.nativeSql = null;
        return this;
    }
    
    @Override
    public JsqlCursorImpl nativeQuery(String sql) throws JsonException {
    	this.sql = null;
    	this.nativeSql = sql;
        return this;
    }
    
    @Override
    public JsqlCursorImpl range(int skip, int limit) throws JsonException {
    	this.skip = skip;
    	this.limit = limit;
    	return this;
    }

    @Override
    public JsqlCursorImpl params(Map<String,Object> params) throws JsonException {
    	// The map is stored as given, so later param calls add their entries to the caller's map.
    	this.queryParams = params;
        return this;
    }

    @Override
    public JsqlCursorImpl param(String name, Object value) throws JsonException {
    	// The map is created on the first param call; a repeated name overwrites the earlier
    	// value.
    	if(queryParams==null) {
    		queryParams = new HashMap<String,Object>();
    	}
        queryParams.put(name, value);
        return this;
    }

	@Override
	public JsqlCursorImpl filter(Object filter) throws JsonException {
        // A JSON object is first serialized with the session's factory and then parsed as a string
        // filter would be; an empty string removes the filter.
        if(getSession().getJsonFactory().isObject(filter)) {
            this.filter = queryParser.parse(getSession().getJsonFactory().toJson(filter));
        } else if(StringUtil.isNotEmpty((String)filter)) {
            this.filter = queryParser.parse((String)filter);
        } else {
            this.filter = null;
        }	    
        return this;
	}
	
	@Override
	public JsqlCursorImpl extract(Object extract) throws JsonException {
        // Same dispatch as filter, but producing an Extraction that is applied to each kept row.
        if(getSession().getJsonFactory().isObject(extract)) {
            this.extract = extractionParser.parse(getSession().getJsonFactory().toJson(extract));
        } else if(StringUtil.isNotEmpty((String)extract)) {
            this.extract = extractionParser.parse((String)extract);
        } else {
            this.extract = null;
        }	    
        return this;
	}

	/**
	 * Native text is returned as set; otherwise JSQL text is translated by a JSqlGenerator created
	 * on every call for this session, driver and database. With neither set the result is null,
	 * which createStatement rejects.
	 */
	public String getNativeSql() throws JsonException {
		if(nativeSql!=null) {
			return nativeSql;
		}
		if(sql!=null) {
			JSqlGenerator gen = JSqlGenerator.create(sqlSession, getJsonDriver(), getDatabase());
			return gen.generate(sql);
		}
		return null;
	}
	
	@Override
	public int find(JsqlHandler handler) throws JsonException {
        // Returns the number of rows handed to the handler, including the row on which it returned
        // false; no rows gives 0.
        SqlResultSet rs = executeQuery();
        try {
        	int toSkip = 0;
	        // Without a filter the result set skips the rows itself; with one, only rows that pass
	        // may count toward the skip, so toSkip is counted down inside the loop instead.
	        if(skip>0) {
	        	if(filter==null) {
	        		rs.skip(skip);
	        	} else {
	        		toSkip = skip;
	        	}
	        }
	        if(limit<=0) {
	        	limit = Integer.MAX_VALUE;
	        }
	        // A handler that wants metadata gets all column names once, before any row is handed.
	        if(handler instanceof JsqlHandlerWithMetadata) {
	        	String[] columns = new String[rs.getColumnCount()];
	        	for(int i=0; i<columns.length; i++) {
	        		columns[i] = rs.getColumnName(i+1);
	        	}
	        	((JsqlHandlerWithMetadata)handler).columns(columns);
	        }
	        QueryContext queryContext = filter==null && extract==null ? null : new JsonQueryContext();
	        JsqlEntryImpl e = new JsqlEntryImpl(queryContext,rs);
	        e.pos = -1; // so that no row handed returns 0
	        // Example with skip 1, limit 2 and rows r1 to r5 where r2, r3 and r5 pass: r1 is
	        // rejected, r2 is used up by the skip, r3 is handed at pos 0, r4 is rejected, r5 is
	        // handed at pos 1, then i reaches 2 and the loop stops, so find returns 2.
	        for(int i=0; i<limit && rs.next(); i++) {
	        	// As in findJson, a rejected row counts toward neither the skip nor the limit
	        	if(filter!=null && !filter.evaluateBoolean(queryContext, loadRow(rs,false))) {
	        		i--;
	        		continue;
	        	}
	        	if(toSkip>0) {
	        		i--;
	        		toSkip--;
	        		continue;
	        	}
	        	e.pos = i;
	        	if(!handler.handle(e)) {
	        		break;
	        	}
	        }
	        return e.pos + 1;
        } finally {
        	rs.close();
        }
	}
	
	@Override
	public JsonObject findOneJson() throws JsonException {
        // Returns the first row that passes the filter after the skip, extracted when an
        // extraction is set, or null when none remains; limit plays no part here.
        SqlResultSet rs = executeQuery();
        try {
        	int toSkip = 0;
	        if(skip>0) {
	        	if(filter==null) {
	        		rs.skip(skip);
	        	} else {
	        		toSkip = skip;
	        	}
	        }
	        QueryContext queryContext = filter==null && extract==null ? null : new JsonQueryContext();
	        while(rs.next()) {
	        	Object row = loadRow(rs,false);
	        	if(filter!=null) {
	        		if(!filter.evaluateBoolean(queryContext, row)) {
	        			continue;
	        		}
	        	}
	        	if(toSkip>0) {
	        		toSkip--;
	        		continue;
	        	}
		    	if(extract!=null) {
		    		row = extract.evaluate(queryContext, row);
		    	}
	        	return (JsonObject)row;
	        }
	        return null;
        } finally {
        	rs.close();
        }
	}
	
	@Override
	public JsonArray findJson() throws JsonException {
        // Collects rows into a new JsonArray under the same skip, filter and limit rules as find;
        // the filter sees each row before extraction, and the array holds the extracted results.
        SqlResultSet rs = executeQuery();
        try {
	        int toSkip = 0;
	        if(skip>0) {
	        	if(filter==null) {
	        		rs.skip(skip);
	        	} else {
	        		toSkip = skip;
	        	}
	        }
	        if(limit<=0) {
	        	limit = Integer.MAX_VALUE;
	        }
	        QueryContext queryContext = filter==null && extract==null ? null : new JsonQueryContext();
	        JsonArray a = new JsonArray();
	        for(int i=0; i<limit && rs.next(); i++) {
	        	Object row = loadRow(rs,false);
	        	if(filter!=null) {
	        		if(!filter.evaluateBoolean(queryContext, row)) {
	        			i--;
	        			continue;
	        		}
	        	}
	        	if(toSkip>0) {
	        		i--;
	        		toSkip--;
	        		continue;
	        	}
		    	if(extract!=null) {
		    		row = extract.evaluate(queryContext, row);
		    	}
		    	a.add(row);
	        }
	        return a;
        } finally {
        	rs.close();
        }
	}

	/**
	 * Raises JsonDBException when getNativeSql yields null or empty text; the connection belongs
	 * to the session and is not closed here.
	 */
	protected SqlStatement createStatement() throws JsonException {
        String nativeSql = getNativeSql();
        if(StringUtil.isEmpty(nativeSql)) {
            throw new JsonDBException(null, "The SQL query is empty");
        }
        
        // Use the connection from the session
        SqlConnection con = getConnection();
        SqlStatement st = con.prepareStatement(nativeSql,0);
        return st;
	}
	
	protected SqlResultSet executeQuery() throws JsonException {
		SqlStatement st = createStatement();
        // Named parameters are passed only when a params map has been set.
        SqlResultSet rs = queryParams!=null ? st.executeQuery(queryParams) : st.executeQuery();
        // The cursor does not keep the statement; every caller closes only the result set, in its
        // finally block, so this flag is set on the result set.
        rs.setCloseStatement(true);
        return rs;
	}
	
	/**
	 * Create and load the document from the current Result Set.
	 * 
	 * @return a raw JSON array (if array is <code>true</code>), or a raw JSON object
	 */
	protected Object loadRow(SqlResultSet rs, boolean array) throws JsonException {
	    // Column values go through asJsonValue. In object mode the key is the column name in lower
	    // case, and a name already present takes the first free numeric suffix: columns ID, id and
	    // Id become id, id_1 and id_2. In array mode values are added in column order.
	    JsonFactory f = getJsonFactory();
	    Object r = array ? f.createArray() : f.createObject();
	    int count = rs.getColumnCount();
        for (int i = 1; i <= count; i++) {
            Object v = asJsonValue(f,rs, i);
            if(!array) {
	            for (int ix=0;;ix++) {
	                String name = rs.getColumnName(i);
	                if(ix>0) {
	                	name = name + "_" + ix;
	                }
	                name = name.toLowerCase(); // Always save in lowercase
	                if(!f.hasProperty(r, name)) {
	                    f.setProperty(r,name,v);
	                    break;
	                }
	            }
            } else {
            	f.addArrayItem(r, v);
            }
	    }
	    return r;
	}

    /**
     * Nulls, numbers and booleans pass through, dates become strings through
     * JsonUtil.dateToString, and anything else is read as a string. A string that starts with {
     * and ends with }, or starts with [ and ends with ], is parsed as JSON; if parsing throws, the
     * plain string is kept. So a column holding [1,2] becomes an array, while [1,2 stays text.
     */
    private Object asJsonValue(JsonFactory f, SqlResultSet rs, int index) throws RdbcException {
        Object v = rs.get(index);
        if(v==null || v instanceof Number || v instanceof Boolean) {
            return v;
        }
        if(v instanceof Date) {
            return JsonUtil.dateToString((Date)v);
        }
        String s = v instanceof String ? (String)v : rs.getString(index);
        if((s.startsWith("{") && s.endsWith("}") ||
                (s.startsWith("[") && s.endsWith("]")))) {
                try {
                    return f.fromJson(s);
                } catch(JsonException ignore) {}
        }
        return s;
    }
    
	protected JsonFactory getJsonFactory() throws JsonException {
		return sqlSession.getJsonFactory();
	}

	protected SqlJsonDriver getJsonDriver() throws JsonException {
		return sqlSession.getJsonDriver();
	}

	protected SqlConnection getConnection() throws JsonException {
	    return sqlSession.getConnection();
	}
	
    /**
     * Writes only settings that differ from their defaults; nativeSql is never written, so a
     * native query does not survive a round trip through fromJson. Filter and extraction are
     * stored as their JSON strings.
     */
    public Object toJson() throws JsonException {
    	JsonObject o = new JsonObject();
    	if(database!=null) {
    		o.putString("database", database);
    	}
    	if(sql!=null) {
    		o.putString("query", sql);
    	}
    	if(skip>0) {
    		o.putInt("skip", skip);
    	}
    	if(limit>0) {
    		o.putInt("limit", limit);
    	}
    	if(queryParams!=null) {
    		o.put("params", queryParams);
    	}
    	if(filter!=null) {
    		o.putString("filter", filter.asJsonString());
    	}
    	if(extract!=null) {
    		o.putString("extract", extract.asJsonString());
    	}
    	return o;
    }

    /**
     * Sets sql without clearing nativeSql, which getNativeSql would still prefer. The filter and
     * extraction strings are parsed again through filter and extract; when absent or empty,
     * whatever filter or extraction the cursor already had stays, and params is replaced only when
     * the key is present.
     */
    public void fromJson(Object _json) throws JsonException {
    	JsonObject o = (JsonObject)_json;
    	database = o.getString("database");
    	sql = o.getString("query");
    	skip = o.getInt("skip");
    	limit = o.getInt("limit");
    	if(o.containsKey("params")) {
    		queryParams = o.getObject("params");
    	}
    	String filter = o.getString("filter");
    	if(StringUtil.isNotEmpty(filter)) {
    		filter(filter);
    	}
    	String extract = o.getString("extract");
    	if(StringUtil.isNotEmpty(extract)) {
    		extract(extract);
    	}
    }

}
