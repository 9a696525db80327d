/*
 * Field whose value is the result of evaluating a parsed query against the document.
 * SqlQueryParser turns the query string into a Query in the string constructor or in fromJson, and
 * execute evaluates it in the parent context and coerces the result. Serialization marks the field
 * with "_class" 2 and stores the parsed tree's JSON string under "query".
 */
package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.query.Query;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.parser.QueryNode;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.query.SqlQueryParser;

/**
 * Represents a field based on a {@link Query} object.
 */
public class _FieldQuery extends _Field {

	/**
	 * Set by the string constructor, by fromJson when "query" is non-empty, or by setQuery; asJson
	 * omits "query" while it is null.
	 */
	private Query query;

	public _FieldQuery() {
	}
	
	/**
	 * Constructor
	 * @param name field name
	 * @param type field type
	 * @param multiple multi-valued flag
	 * @param query field query string
	 */
	public _FieldQuery(String name, int type, boolean multiple, String query) throws JsonException {
		super(name,type,multiple);
		this.query = SqlQueryParser.instance.parse(query);
	}
	
	public Query getQuery() {
		return query;
	}
	
	public void setQuery(Query query){
		this.query = query;
	}
	
	@Override
	public boolean shouldRecalculate(_Field oldField) {
		if(oldField instanceof _FieldQuery) {
			_FieldQuery f = (_FieldQuery)oldField;
			// Change detection compares query strings, not parsed objects; a field of another
			// subclass always counts as changed.
			if(super.shouldRecalculate(oldField) || !StringUtil.equals(query.getQueryString(),f.query.getQueryString())) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

    // ======================================================================
    // Actual method to access property values from JSON
    // ======================================================================

	public Object execute(Database database, QueryContext parent, Object json) throws JsonException {
		Object value = query.evaluate(parent,json);
		return convertToType(database,value);
	}
    
    // ======================================================================
    // Tree node
    // ======================================================================

    @Override
    public _FieldQuery fromJson(JsonObject object) throws JsonException {
    	super.fromJson(object);
    	
    	String filter = object.getString("query");
    	// An empty query string leaves the current query as it is rather than clearing it.
    	if(StringUtil.isNotEmpty(filter)) {
	 		query = SqlQueryParser.instance.parse(filter);
    	}
        return this;
    }

    @Override
    public JsonObject asJson() throws JsonException {
    	JsonObject jField = super.asJson();
    	jField.putInt("_class", 2);
    	
    	// Encode the filter 
        if(query!=null) {
        	// Only QueryNode instances can produce a JSON string, so any other Query set through
        	// setQuery makes asJson throw JsonDBException.
        	if(!(query instanceof QueryNode)) {
        		throw new JsonDBException(null,"Cannot convert Query class {0} to JSON",query.getClass());
        	}
        	QueryNode qn = (QueryNode)query;
			jField.put("query", qn.asJsonString());
        }
        return jField;
    }

}
