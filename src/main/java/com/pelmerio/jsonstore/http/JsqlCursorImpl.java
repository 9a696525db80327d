/*
 * Builds a JSQL query through chained setters and runs it on the server through the session's HTTP
 * store client. The setters only record the settings: database name, query text, skip and limit,
 * parameters, filter and extract. The client reads this cursor to form its request, and toJson and
 * fromJson turn the same settings into and out of a JSON object. find passes result rows to a
 * handler through one reused entry, whose column names come from the response's X-MetaData header.
 * findJson and findOneJson return the rows as JSON instead.
 */
package com.pelmerio.jsonstore.http;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.JsqlCursor;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.jsql.JsqlEntry;
import com.pelmerio.jsonstore.jsql.JsqlHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP implementation of the JsonDB lower-level cursor interface. 
 */
public class JsqlCursorImpl implements JsqlCursor {

    /**
     * One entry is reused for every row: find replaces row and advances pos. A handler that keeps
     * a reference to the entry will see its fields change under it.
     */
    private class JsqlEntryImpl implements JsqlEntry {
    	private int pos;
        private String[] columns;
        private JsonArray row;
        private JsqlEntryImpl(String[] columns) {
            this.columns = columns;
        }
		@Override
		public int getPosition() throws JsonException {
			return pos;
		}
		@Override
		public JsonArray getArray() throws JsonException {
			return row;
		}
		/**
		 * Keys are the lowercased column names, paired with row values by position. With no column
		 * names the result is an empty object.
		 */
		@Override
		public JsonObject getObject() throws JsonException {
			JsonObject o = new JsonObject();
            if(columns!=null) {
                for(int i=0; i<columns.length; i++) {
                    o.put(columns[i].toLowerCase(), row.get(i));
                }
                return o;
            }
		    return o;
		}
		@Override
		public Object getColumn(int index) throws JsonException {
			return row!=null ? row.get(index) : null;
		}
		/**
		 * Names match case-insensitively, and the first match wins. An unknown name, or no column
		 * names at all, gives null.
		 */
		@Override
		public Object getColumn(String columnName) throws JsonException {
	        if(columns!=null) {
	            for(int i=0; i<columns.length; i++) {
	                if(columns[i].equalsIgnoreCase(columnName)) {
	                    return row.get(i);
	                }
				}
		    }
		    return null;
		}
    	
    }
	private SessionImpl	session;
	
	String name;
	String sql;
	int skip,limit;
	Map<String,Object> queryParams;
	String filter;
	String extract;
	String database;

	public JsqlCursorImpl(Session session) {
		this.session = (SessionImpl)session;
	}
	@Override
	public JsqlCursor load(String name) throws JsonException {
		this.name=name;
		return this;
	}
	@Override
	public SessionImpl getSession() {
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
		this.sql=sql;
		return this;
	}
	@Override
	public JsqlCursorImpl range(int skip,int limit) throws JsonException {
		this.skip=skip;
		this.limit=limit;		
		return this;
	}
	@Override
	public JsqlCursorImpl params(Map<String,Object> params) throws JsonException {
		this.queryParams = params;
		return this;
	}
	/**
	 * Creates the map lazily. If params supplied a map earlier, new values go into that same map
	 * object.
	 */
	@Override
	public JsqlCursorImpl param(String name,Object value) throws JsonException {
		if(queryParams==null) {
			queryParams = new HashMap<String,Object>();
		}
		queryParams.put(name,value);
		return this;
	}
	/**
	 * An object the JSON factory recognises is first serialized to a JSON string. Any other value
	 * must already be a String or null, otherwise the cast throws ClassCastException.
	 */
	@Override
	public JsqlCursorImpl filter(Object filter) throws JsonException {
		if(getSession().getJsonFactory().isObject(filter)) {
			filter = getSession().getJsonFactory().toJson(filter);
		}
		this.filter = (String)filter;
		return this;
	}
	@Override
	public JsqlCursorImpl extract(Object extract) throws JsonException {
		if(getSession().getJsonFactory().isObject(extract)) {
			extract = getSession().getJsonFactory().toJson(extract);
		}
		this.extract = (String)extract;
		return this;
	}
    /**
     * Always throws; this cursor has no native SQL to return.
     */
    public String getNativeSql() throws JsonException {
    	throw new JsonDBException(null,"Accessing the native SQL is not available through HTTP");
    }

    /**
     * Returns how many rows the handler accepted. When handle returns false the loop stops before
     * pos is incremented, so that row is not counted. For example, with three rows and a handler
     * that refuses the second, the result is 1. A null handler sends no request and returns 0.
     */
    @Override
	public int find(JsqlHandler handler) throws JsonException {
		if(handler!=null) {
			HttpStoreClient c = getHttpStoreClient();
			HttpClient.Request r = c.makeRequestJsql(this,true,true,0);
			JsonArray a = (JsonArray)r.asJson();
			// The header lists column names separated by commas, in the same order as each row
			// array. For example, "ID,NAME" pairs ID with element 0 and NAME with element 1.
			String[] columns = StringUtil.splitString(r.getHeaderValue("X-MetaData"),',');
			JsqlEntryImpl entry = new JsqlEntryImpl(columns);
			for(int i=0; i<a.length(); i++) {
                entry.row = (JsonArray)a.get(i);
				if(!handler.handle(entry)) {
					break;
				}
				entry.pos++;
			}
			return entry.pos;
		}
		return 0;
	}

    @Override
	public JsonObject findOneJson() throws JsonException {
    	HttpStoreClient c = getHttpStoreClient();
		// Returns the first row as an object, or null when the result is empty.
		JsonArray a = c.execJsql(this,false,false,1);
		return a.size()>0 ? a.getObject(0) : null;
	}

	@Override
	public JsonArray findJson() throws JsonException {
		HttpStoreClient c = getHttpStoreClient();
		return c.execJsql(this,false,false,0);		
	}
	
	HttpStoreClient getHttpStoreClient() throws JsonException {
		return getSession().getHttpStoreClient();
	}

    /**
     * Leaves out unset values: null strings are not written, nor is a skip or limit of 0 or less.
     * The output therefore holds only the settings actually chosen.
     */
    @Override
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
            o.put("params",queryParams);
        }
        if(filter!=null) {
            o.putString("filter",filter);
        }
        if(extract!=null) {
            o.putString("extract",extract);
        }
        return o;
    }
    /**
     * Reads back the keys toJson writes. params is stored as the JSON object itself. Filter and
     * extract pass through the setters, so object values are turned into JSON strings.
     */
    @Override
    public void fromJson(Object _json) throws JsonException {
        JsonObject o = (JsonObject)_json;
        database = o.getString("database");
        sql = o.getString("query");
        skip = o.getInt("skip");
        limit = o.getInt("limit");
        
        String filter = o.getString("filter");
        if(StringUtil.isNotEmpty(filter)) {
            filter(filter);
        }
        String extract = o.getString("extract");
        if(StringUtil.isNotEmpty(extract)) {
            filter(extract);
        }
        limit = o.getInt("limit");
        
        if(o.containsKey("params")) {
            queryParams = o.getObject("params");
        }
        filter(o.get("filter"));
        extract(o.get("extract"));
    }
}
