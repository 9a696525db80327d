/*
 * Translates a text query into a SQL condition fragment and, by default, a map of named bind
 * values. The first call to getQuery, getSql, getParams or isPartial runs generate once. That call
 * parses the string with SqlQueryParser and walks the node tree through generateCond, and the
 * results are cached, so aliases and the parameter prefix must be set before it. A comparison on a
 * field becomes a column comparison, a sub-select on a value table for query fields, or a JSON
 * extraction expression supplied by a subclass. Anything that cannot be expressed is dropped or
 * nulled and sets the partial flag, which tells the caller the SQL does not carry the whole query.
 */
package com.pelmerio.jsonstore.sql.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.json.jsonpath.JsonPath;
import com.pelmerio.commons.json.jsonpath.JsonPathFactory;
import com.pelmerio.commons.json.query.Query;
import com.pelmerio.commons.json.query.QueryParameters;
import com.pelmerio.commons.json.query.factories.QueryParametersImpl;
import com.pelmerio.commons.json.query.nodes.FieldNode;
import com.pelmerio.commons.json.query.nodes.LiteralNode;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes.ParamNode;
import com.pelmerio.commons.json.query.nodes.bool.OpAnd;
import com.pelmerio.commons.json.query.nodes.bool.OpNot;
import com.pelmerio.commons.json.query.nodes.bool.OpOr;
import com.pelmerio.commons.json.query.nodes.comp.OpContains;
import com.pelmerio.commons.json.query.nodes.comp.OpEndsWith;
import com.pelmerio.commons.json.query.nodes.comp.OpEq;
import com.pelmerio.commons.json.query.nodes.comp.OpGt;
import com.pelmerio.commons.json.query.nodes.comp.OpGte;
import com.pelmerio.commons.json.query.nodes.comp.OpIn;
import com.pelmerio.commons.json.query.nodes.comp.OpLike;
import com.pelmerio.commons.json.query.nodes.comp.OpLt;
import com.pelmerio.commons.json.query.nodes.comp.OpLte;
import com.pelmerio.commons.json.query.nodes.comp.OpNe;
import com.pelmerio.commons.json.query.nodes.comp.OpNin;
import com.pelmerio.commons.json.query.nodes.comp.OpStartsWith;
import com.pelmerio.commons.json.query.nodes.comp._CompOp;
import com.pelmerio.commons.json.query.nodes.func.date.OpNow;
import com.pelmerio.commons.json.query.nodes.func.date.OpToday;
import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.text.SqlTextUtil;
import com.pelmerio.jsonstore.Cursor;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.meta._Database;
import com.pelmerio.jsonstore.meta._Field;
import com.pelmerio.jsonstore.meta._Index;
import com.pelmerio.jsonstore.query.SqlQueryParser;
import com.pelmerio.jsonstore.query.nodes.QueryFieldNode;
import com.pelmerio.jsonstore.query.nodes.SpecialFieldNode;
import com.pelmerio.jsonstore.sql.SqlUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class that turns a JSON DB query into a SQL query.
 */
public abstract class SqlQuery {

	// Properties given to the c'tor
	private String queryString;
	/**
	 * Only read to build the value table names through SqlUtils.
	 */
	private Database database;
	/**
	 * Source of document query field definitions, looked up by name.
	 */
	private _Database databaseDef;
	/**
	 * When non-null, the main table becomes the index value table under indexAlias, and index
	 * query fields can be resolved.
	 */
	private _Index index;
	/**
	 * Bit flags; only Cursor.DATA_DOCUMENT is tested, to pick the prefix of the JSON column.
	 */
	private int options;
	/**
	 * Supplies today, now and named parameter values; never null after the constructor.
	 */
	private QueryParameters queryParams;

	// Alias names to use on query
	private String tableAlias = "D";
	/**
	 * Alias of the main table when an index is set.
	 */
	private String indexAlias = "I";

	// Generated
	private boolean generated;
	/**
	 * Parsed tree; null for a blank query string.
	 */
	private Query query;
	/**
	 * Null when the query is blank or its top condition cannot be translated, and empty when an
	 * AND keeps none of its parts.
	 */
	private String sql;
	/**
	 * Created by addValue on the first bound value; stays null when nothing was bound or
	 * parameters are off.
	 */
	private Map<String, Object> params;
	/**
	 * Raised by any condition that is skipped or untranslatable; within generation only the
	 * save-and-restore around NOT lowers it again.
	 */
	private boolean partial;
	
	// Query parameters
	private String paramPrefix;

	/**
	 * Passes null, so a default QueryParametersImpl supplies today, now and parameters.
	 */
	public SqlQuery(String queryString, Database database, _Database databaseDef, _Index index, int options) throws JsonException {
		this(queryString,database,databaseDef,index,options,null);
	}
	public SqlQuery(String queryString, Database database, _Database databaseDef, _Index index, int options, QueryParameters queryParams) throws JsonException {
		this.queryString = queryString;
		this.database = database;
		this.databaseDef = databaseDef;
		this.index = index;
		this.options = options;
		
		// A non-null prefix turns on named bind parameters; setParamPrefix(null) makes addValue
		// inline literals instead.
		this.paramPrefix = "Q";
		this.queryParams = queryParams!=null ? queryParams : new QueryParametersImpl();
	}
	
	    
	public String getTableAlias() {
		return tableAlias;
	}
	/**
	 * Changing aliases after the SQL was generated has no effect, since the fragment is cached.
	 */
	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public String getIndexAlias() {
		return indexAlias;
	}
	public void setIndexAlias(String indexAlias) {
		this.indexAlias = indexAlias;
	}

	public String getParamPrefix() {
		return paramPrefix;
	}
	/**
	 * Must be set before generation, as parameter names are built from it while the SQL is
	 * written.
	 */
	public void setParamPrefix(String paramPrefix) {
		this.paramPrefix = paramPrefix;
	}
	
	/**
	 * True exactly when paramPrefix is non-null.
	 */
	public boolean isUseParams() {
		if(paramPrefix!=null) {
			return true;
		} else {
			return false;
		}		
	}

	
	public String getQueryString() throws JsonException {
		return queryString;
	}
	public Database getDatabase() {
		return database;
	}
	public _Database getDatabaseDef() {
		return databaseDef;
	}
	public _Index getIndex() {
		return index;
	}
	public int getOptions() {
		return options;
	}
	/**
	 * Triggers the one-time generation on first use, as the other cached getters do.
	 */
	public Query getQuery() throws JsonException {
		if(!generated) {
			generate();
		}
		return query;
	}
	public boolean isPartial() throws JsonException {
		if(!generated) {
			generate();
		}
		return partial;
	}
	/**
	 * See the sql field for when this is null or empty.
	 */
	public String getSql() throws JsonException {
		if(!generated) {
			generate();
		}
		return sql;
	}
	/**
	 * Names match the :name markers in the SQL, e.g. Q0 and Q1 for two bound literals.
	 */
	public Map<String,Object> getParams() throws JsonException {
		if(!generated) {
			generate();
		}
		return params;
	}
	/**
	 * Reads the current map without triggering generation, so it reports false before any getter
	 * has generated the SQL.
	 */
	public boolean hasParams() {
		if(params==null || params.isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * A query string that StringUtil.isSpace reports as blank yields a null query and null SQL.
	 */
	protected void generate() throws JsonException {
		if(!StringUtil.isSpace(queryString)) {
			// Parameters are added while the SQL is written, so their numbering follows the order
			// in which literals appear.
			query = SqlQueryParser.instance.parse(queryString);
			sql = generateSql(query.getNode());
		} else {
			query = null;
			sql = null;
		}
		// Set only after success; if parsing or generation throws, the next getter runs generation
		// again.
		generated = true;
	}

	/**
	 * Parses again without touching the cached state; toJson uses it.
	 */
	protected Query parse() throws JsonException {
		if(!StringUtil.isSpace(queryString)) {
			return SqlQueryParser.instance.parse(queryString);
		} else {
			return null;
		}
	}
	
	// ==================================
	// Generator. 
	// ==================================
	
	protected String generateSql(Node node) throws JsonException {
		// AND and OR recurse through this method, so a subclass override applies to every
		// subcondition as well as the root.
		return generateCond(node);
	}
	
	/**
	 * Returns a fragment or null; every null return here is paired with partial set true and means
	 * the condition has no SQL form.
	 */
	protected String generateCond(Node node) throws JsonException {
		// Field query
		if(node instanceof FieldNode) {
			FieldNode fn = (FieldNode)node;
			Node op = fn.getNode();
			String s = getFieldQuery(fn, op);
			if(s!=null) {
				return s;
			} else {
				partial = true;
				return null;
			}
		}
		//////////////////////////////////////////////////
		// Boolean logic
		//////////////////////////////////////////////////
		if(node instanceof OpNot) {
			OpNot not = (OpNot)node;
			// Partial is cleared so that only trouble inside the NOT is detected, and the outer
			// value is restored when the inner condition translated fully.
			boolean outerPartial = partial;
			partial = false;
			String cond = generateCond(not.getNode());
			// NOT of a looser condition would be stricter and lose matches, so an untranslatable,
			// partly translated or empty inner condition makes the whole NOT unavailable.
			if(StringUtil.isNotEmpty(cond) && !partial) {
				partial = outerPartial;
				StringBuilder result = new StringBuilder();
				result.append("NOT(");
				result.append(cond);
				result.append(")");
				return result.toString();
			} else {
				partial = true;
				return null;
			}
		}
		// Untranslatable children are dropped, which only loosens the condition, and each kept
		// child is parenthesised. Example: a AND x AND b with x untranslatable gives "(a) AND (b)"
		// with partial set; if every child drops, the result is the empty string.
		if(node instanceof OpAnd) {
			StringBuilder result = new StringBuilder();
			Node[] nodes = ((OpAnd)node).getNodes();
			for(int i=0; i<nodes.length; i++) {
				// Partial does not matter here
				String s = generateSql(nodes[i]);
				if(StringUtil.isNotEmpty(s)) {
					if(result.length()>0) {
						result.append(" AND ");
					}
					result.append('(');
					result.append(s);
					result.append(')');
				}
			}
			return result.toString();
		}
		// One untranslatable child voids the whole OR, since leaving a branch out would make the
		// condition stricter and lose rows.
		if(node instanceof OpOr) {
			StringBuilder result = new StringBuilder();
			Node[] nodes = ((OpOr)node).getNodes();
			for(int i=0; i<nodes.length; i++) {
				String s = generateSql(nodes[i]);
				if(!StringUtil.isNotEmpty(s)) {
					partial = true;
					return null; // Not supported
				}
				if(result.length()>0) {
					result.append(" OR ");
				}
				result.append('(');
				result.append(s);
				result.append(')');
			}
			return result.toString();
		}
		// Any other node type cannot be translated.
		partial = true;
		return null;
	}
	
	/**
	 * A rendered literal: its type code (0 string, 1 number, 2 boolean, 3 timestamp, 4 null in
	 * this class's comments), the SQL text, and whether it came from a list.
	 */
	private static class LiteralValue {
		int type;
		String sqlLiteral;
		boolean array;
		LiteralValue(int type, String sqlLiteral, boolean array) {
			this.type = type;
			this.sqlLiteral = sqlLiteral;
			this.array = array;
		}
	}
	
	
	//////////////////////////////////////////////////
	// Field Query
	//////////////////////////////////////////////////
	protected String getFieldQuery(FieldNode f, Node op) throws JsonException {
		// Collects every comparison made on this one field, joined with AND.
		StringBuilder b = new StringBuilder(128);
		
		//////////////////////////////////////////////////
		// Parse & expand the operator
		//////////////////////////////////////////////////
		
		Node[] nodes = (op instanceof OpAnd) ? ((OpAnd)op).getNodes() : new Node[]{op};

		// An AND under a field is flattened into its comparisons, so for a query field they all
		// share one sub-select.
		for(int i=0; i<nodes.length; i++) {
			Node cond = nodes[i];
			// Non-comparison nodes are left out and the field query becomes partial.
			if(!(cond instanceof _CompOp)) {
				partial = true;
				continue;
			}
			_CompOp compOp = (_CompOp)cond;
			Node n = compOp.getNode();
			// A comparison with no operand is skipped.
			if(n == null) {
				// This is wrong syntax
				partial = true;
				continue;
			}
			// The four pattern operators share one path built on SQL LIKE.
			boolean like = (compOp instanceof OpLike) || (compOp instanceof OpContains) || (compOp instanceof OpStartsWith) || (compOp instanceof OpEndsWith);
			// These take a string literal only, else the part is left to the in-memory check
			if(like && !(n instanceof LiteralNode && ((LiteralNode)n).getValue() instanceof String)) {
				partial = true;
				continue;
			}
			// Append the field name. This gives nice results when we use the database syntax
			if(b.length()>0) {
				b.append(" AND ");
			} else {
				// Only the first condition written opens the field prefix, so a query field's
				// sub-select is opened once and holds every comparison.
				beforeFieldQuery(b,f);
			}
			boolean ignoreCase = compOp.isIgnoreCase();
			
			if(like) {
				String val = (String)((LiteralNode)n).getValue();
				// Compute the escape char
				char sc = getLikeSingleChar();
				char mc = getLikeMultipleChar();
				// Returns 0 unless the value contains a SQL wildcard; see getLikeEscapeChar.
				char esc = getLikeEscapeChar(val,sc,mc);
				
				if(compOp instanceof OpLike) {
					// In standard value. Try to escape it, and then replace with the
					// correct SQL specifier
					if(sc!='?') {
						val = escapeLikeString(val,esc,sc);
						val = val.replace('?',sc);
					}
					if(mc!='*') {
						val = escapeLikeString(val,esc,mc);
						val = val.replace('*',mc);
					}
				} else if(compOp instanceof OpContains) {
					// Escape the single and multi chars
					val = escapeLikeString(val,esc,sc);
					val = escapeLikeString(val,esc,mc);
					// Example: contains "50%" escapes to "50!%" and becomes "%50!%%" with ESCAPE
					// '!'.
					val = mc+val+mc; 
				} else if(compOp instanceof OpStartsWith) {
					// Escape the single and multi chars
					val = escapeLikeString(val,esc,sc);
					val = escapeLikeString(val,esc,mc);
					val = val+mc; 
				} else if(compOp instanceof OpEndsWith) {
					// Escape the single and multi chars
					val = escapeLikeString(val,esc,sc);
					val = escapeLikeString(val,esc,mc);
					val = mc+val; 
				}
				// Type 0: string
				LiteralValue litValue = new LiteralValue(0, sqlValueLiteral(f,val,0,false,ignoreCase),false);
				// The pattern is always bound as a string, wrapped in LOWER for case-insensitive
				// matches. The length check lets ESCAPE be added only when appendSingleValue
				// actually wrote the column.
				int lenBefore = b.length();
				appendSingleValue(b,f," LIKE ",litValue,ignoreCase);
				if(esc>0 && b.length()>lenBefore) {
					b.append(" ESCAPE '");
					b.append(esc);
					b.append("'");
				}
				continue;
			}
			
			LiteralValue litValue = getLiteralValue(f,n,ignoreCase);
			if(litValue==null) {
				// A value with no SQL form abandons the whole field, including comparisons already
				// written; generateCond then sets partial.
				return null;
			}
			
			// Type 4: null
			if(compOp instanceof OpEq) {
				// A null-typed literal becomes IS NULL or IS NOT NULL and binds no value.
				if(litValue.type==4) {
					appendSingleValue(b,f," IS NULL",null,ignoreCase);
				} else {
					appendSingleValue(b,f,"=",litValue,ignoreCase);
				}
			} else if(compOp instanceof OpNe) {
				if(litValue.type==4) {
					appendSingleValue(b,f," IS NOT NULL",null,ignoreCase);
				} else {
					appendSingleValue(b,f,"<>",litValue,ignoreCase);
				}
			} else if(compOp instanceof OpLt) {
				appendSingleValue(b,f,"<",litValue,ignoreCase);
			} else if(compOp instanceof OpLte) {
				appendSingleValue(b,f,"<=",litValue,ignoreCase);
			} else if(compOp instanceof OpGt) {
				appendSingleValue(b,f,">",litValue,ignoreCase);
			} else if(compOp instanceof OpGte) {
				appendSingleValue(b,f,">=",litValue,ignoreCase);
			} else if(compOp instanceof OpIn) {
				// IN and NOT IN need a list value, rendered as a parenthesised list.
				appendArrayValue(b,f," IN ",litValue,ignoreCase);
			} else if(compOp instanceof OpNin) {
				appendArrayValue(b,f," NOT IN ",litValue,ignoreCase);
			}
		}
		// afterFieldQuery closes only what beforeFieldQuery opened, so it is skipped when nothing
		// was written.
		if(b.length()>0) {
			afterFieldQuery(b,f);
		}
		return b.toString();
	}
	
	/**
	 * Writes column, operator and value. If appendFieldName cannot render the column, nothing is
	 * written and partial is set. A list value throws, and a null litValue writes the operator
	 * alone, as for IS NULL.
	 */
	protected void appendSingleValue(StringBuilder b, FieldNode f, String op, LiteralValue litValue, boolean ignoreCase) throws JsonException {
		if(appendFieldName(b,f,litValue,ignoreCase)) {
			if(litValue!=null && litValue.array) {
				throw new JsonDBException(null,"Only simple values are accepted with operator {0}",op);
			}
			b.append(op);
			if(litValue!=null) {
				b.append(litValue.sqlLiteral);	
			}
		} else {
			partial = true;
		}
	}
	/**
	 * Same shape as appendSingleValue, but it requires a non-null list value and throws otherwise.
	 */
	protected void appendArrayValue(StringBuilder b, FieldNode f, String op, LiteralValue litValue, boolean ignoreCase) throws JsonException {
		if(appendFieldName(b,f,litValue,ignoreCase)) {
			if(litValue==null) {
				throw new JsonDBException(null,"Invalid null argument with operator {0}",op);
			}
			if(!litValue.array) {
				throw new JsonDBException(null,"Only array values are accepted with operator {0}",op);
			}
			b.append(op);
			b.append(litValue.sqlLiteral);
			
		} else {
			partial = true;
		}
	}
	/**
	 * Resolves the operand to a Java value: a literal as is, today and now from queryParams, and
	 * named parameters by lookup, where an absent one throws. The type is the field's declared
	 * type unless that is -1; otherwise it is inferred from the value or, for a list, from its
	 * first element. Returns null for an empty list with no field type, or when the value cannot
	 * be rendered.
	 */
	protected LiteralValue getLiteralValue(FieldNode f, Node node, boolean ignoreCase) throws JsonException {
		Object value = null;
		if(node instanceof LiteralNode) {
			value = ((LiteralNode)node).getValue();
		}
		else if(node instanceof OpToday) {
			boolean json = ((OpToday)node).isJson();
			// The json flag selects the string form of the date over epoch milliseconds.
			value = json ? queryParams.getTodayAsString() : queryParams.getToday().getTimeInMillis();
		}
		else if(node instanceof OpNow) {
			boolean json = ((OpNow)node).isJson();
			// As for today, the json flag selects the string form over epoch milliseconds.
			value = json ? queryParams.getNowAsString() : queryParams.getNow().getTimeInMillis();
		}
		else if(node instanceof ParamNode) {
			String pname = ((ParamNode)node).getName();
			value = queryParams.get(pname);
			if(value==null) {
				throw new JsonException(null,"Query parameter {0} is not available",pname);
			}
		}
		// Only a java.util.List counts as an array operand.
		boolean array = value instanceof List;
		int type = -1;
		if(f!=null) {
			type = getFieldType(f);
		}
		if(type==-1) {
			if(array) {
				List<?> l = (List<?>)value;
				if(l.isEmpty()) {
					return null;
				}
				// The list's element types are taken from its first element here; sqlValueLiteral
				// still types each element separately.
				type = JsonUtil.getValueType(l.get(0));
			} else {
				type = JsonUtil.getValueType(value);
			}
		}
		
		String sqlLiteral = sqlValueLiteral(f,value,type,array,ignoreCase);
		if(sqlLiteral==null) {
			return null;
		}
		return new LiteralValue(type,sqlLiteral,array);
	}
	
	/**
	 * Wraps the rendered value in LOWER when ignoreCase is set; a list becomes "(v1,v2,...)" with
	 * each element rendered on its own.
	 */
	protected String sqlValueLiteral(FieldNode f, Object value, int type, boolean array, boolean ignoreCase) throws JsonException {
		StringBuilder b = new StringBuilder();
		
		if(array) {
			@SuppressWarnings("unchecked")
			List<Object> l = (List<Object>)value;
			b.append('(');
			for(int i=0; i<l.size(); i++) {
				if(i>0) b.append(',');
				if(ignoreCase) {
					b.append("LOWER(");
				}
				// Each element is typed by its own value, not by the type argument, except that a
				// string on a date field is typed as a date. Example:
				// ["a","b"] with ignoreCase gives "(LOWER(:Q0),LOWER(:Q1))". Returns null if any
				// element has an unsupported type.
				int elemType = (type==3 && JsonUtil.getValueType(l.get(i))==0) ? 3 : JsonUtil.getValueType(l.get(i));
				if(sqlValueLiteral(b,f,l.get(i),elemType)==null) {
					return null;
				}
				if(ignoreCase) {
					b.append(")");
				}
			}
			b.append(')');
			return b.toString();
			
		} else {
			if(ignoreCase) {
				b.append("LOWER(");
			}
			sqlValueLiteral(b,f,value,type);
			if(ignoreCase) {
				b.append(")");
			}
			return b.toString();
		}
	}
	
	/**
	 * Dispatches on the type code to the typed writers, each of which throws for a value of the
	 * wrong Java class. Type 6 writes nothing; any other code outside 0–3 returns null, which
	 * makes a list untranslatable.
	 */
	protected StringBuilder sqlValueLiteral(StringBuilder b, FieldNode f, Object value, int type) throws JsonException {
		switch(type) {
			case 0: { // string
				asString(b,f,value);
			} break;
			case 1: { // number
				asNumber(b,f,value);
			} break;
			case 2: { // boolean
				asBoolean(b,f,value);
			} break;
			case 3: { // timestamp
				asTimestamp(b,f,value);
			} break;
			case 6: {
			} break;
			default: {
				return null;
			}
		}
		return b;
	}

	//////////////////////////////////////////////////
	// General query utilities.
	//////////////////////////////////////////////////
	
	/**
	 * Returns the name of the table containing the main query condition, either
	 * the index value or the document value tables.
	 * 
	 * @return the fully qualified table name
	 * @throws JsonException
	 */
	protected String getMainTableName() throws JsonException {
		// Index value table when an index is set, document value table otherwise.
		return getIndex()!=null ? getIdxValueTableName() : getDocValueTableName();
	}
	
	/** 
	 * Returns the alias used for the main query condition table
	 * 
	 * @return the alias for the main query condition table
	 * @throws JsonException
	 */
	protected String getMainTableAlias() throws JsonException {
		return getIndex()!=null ? getIndexAlias() : getTableAlias();
	}
	
	/**
	 * Returns the alias prefix used for the JSON field.
	 * 
	 * @return the alias for the JSON field
	 * @throws JsonException
	 */
	protected String getJsonFieldPrefix() throws JsonException {
		// The JSON column is read through the index alias only when an index is set and
		// DATA_DOCUMENT is clear; otherwise through the table alias.
		return getIndex()!=null && (getOptions() & Cursor.DATA_DOCUMENT)==0 ? getIndexAlias() : getTableAlias();
	}
	
	/**
	 * A query field takes its type from its definition, the document definition first and then the
	 * index; other fields report their own type.
	 */
	protected int getFieldType(FieldNode f) throws JsonException {
		if(f instanceof QueryFieldNode) {
			QueryFieldNode qf = (QueryFieldNode)f;
			_Field fld = getDocumentQueryField(((QueryFieldNode)f).getFieldName());
			if(fld==null) {
				fld = getIndexQueryField(qf.getFieldName());
			}
			return fld.getType();
		} else {
			return f.getType();
		}
	}
	
	/**
	 * Returns false when no column expression exists for the field, which callers turn into
	 * partial. That covers an unknown special field name, a path field without native JSON
	 * support, and any other node.
	 */
	protected boolean appendFieldName(StringBuilder b, FieldNode f, LiteralValue value, boolean ignoreCase) throws JsonException {
		// This is only called to add the table field names
		if(f instanceof QueryFieldNode) {
			// Query-field comparisons target the typed columns of the sub-select's V alias.
			// Strings are folded with LOWER only for case-insensitive queries; numbers, booleans
			// and timestamps are never folded. Timestamps are compared as milliseconds in FDAT.
			switch(value.type) {
				case 0:
					return appendFieldName(b,"V.FTXT",ignoreCase);
				case 1:
					return appendFieldName(b,"V.FNUM",false);
				case 2:
					return appendFieldName(b,"V.FBOL",false);
				case 3:
					return appendFieldName(b,"V.FDAT",false);
				default:
					throw new JsonDBException(null,"Invalid query field type {0}",value.type);
			}
		} else if (f instanceof SpecialFieldNode) {
			String fname = f.getPath();
			// Special fields map to fixed columns of the D alias; date columns are never folded
			// with LOWER, and text columns follow ignoreCase.
			if(fname.equals("_cdate")) {
				return appendFieldName(b,"D.CDATE",false);
			}
			if(fname.equals("_cuser")) {
				return appendFieldName(b,"D.CUSER",ignoreCase);
			}
			if(fname.equals("_mdate")) {
				return appendFieldName(b,"D.MDATE",false);
			}
			if(fname.equals("_muser")) {
				return appendFieldName(b,"D.MUSER",ignoreCase);
			}
			if(fname.equals("_udate")) {
				return appendFieldName(b,"D.UDATE",false);
			}
			if(fname.equals("_unid")) {
				return appendFieldName(b,"D.UNID",ignoreCase);
			}
			if(fname.equals("_store")) {
				return appendFieldName(b,"D.STOREID",ignoreCase);
			}
			if(fname.equals("_pstore")) {
				return appendFieldName(b,"D.PSTOREID",ignoreCase);
			}
			if(fname.equals("_parent")) {
				return appendFieldName(b,"D.PARENT",ignoreCase);
			}
			if(fname.equals("_parentId")) {
				// _parentId has no column; it is read out of the stored JSON as a string, type 0.
				JsonPath jp = JsonPathFactory.get("_parentid");
				
				appendFieldName(b, extractJsonValue(getJsonFieldPrefix()+"."+"JSON", jp, 0), ignoreCase);
				return true;
			}
			
		} else if(supportsNativeJSONQuery()) {
			if(f instanceof FieldNode.BasePathNode) {
				JsonPath jp = ((FieldNode.BasePathNode)f).getJsonPath();
				// With no literal, as for IS NULL, the type falls back to 0 (string); LOWER is
				// applied only to string comparisons.
				int type = value!=null ? value.type : 0;
				appendFieldName(b, extractJsonValue(getJsonFieldPrefix()+"."+"JSON", jp, type), type==0 ? ignoreCase : false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Always returns true.
	 */
	protected boolean appendFieldName(StringBuilder b, String fieldName, boolean toLowerCase) throws JsonException {		
		if(toLowerCase) {
			b.append("LOWER(");
			b.append(fieldName);
			b.append(")");
		} else {
			b.append(fieldName);
		}
		return true;
	}
	
	/**
	 * For a query field, opens "alias.link IN (SELECT V.link FROM table V WHERE V.FIELD='name' AND
	 * ". A document field wins over an index field of the same name; document fields link by DOCID
	 * through the DOV table, index fields by RID through IDV. Example with no index: a number
	 * comparison on field price ends as "D.DOCID IN (SELECT V.DOCID FROM <DOV table> V WHERE
	 * V.FIELD='price' AND V.FNUM>:Q0)". Unknown names throw.
	 */
	protected void beforeFieldQuery(StringBuilder b, FieldNode fld) throws JsonException {
		if(fld instanceof QueryFieldNode) {
			QueryFieldNode qf = (QueryFieldNode)fld;
			
			_Field f = getDocumentQueryField(qf.getFieldName());
			String valueTableName;
			String linkField;
			if(f!=null) {
				// It's a doc value
				valueTableName = getDocValueTableName();
				linkField = "DOCID";  
			} else {
				// It's an index value
				f = getIndexQueryField(qf.getFieldName());
				if(f==null) {
					throw new JsonException(null,"Unknown query field {0}",qf.getFieldName());
				} else {
					valueTableName = getIdxValueTableName();
					linkField = "RID";  
				}
			}
			
			// D.DOCID IN (SELECT V.DOCID FROM <.values-table> V WHERE V.FIELD='...' AND 
			b.append(getMainTableAlias())
				.append(".").append(linkField)
					// ID IN
				.append(" IN ")
					// SELECT V.DOCID
				.append("(SELECT ").append("V").append(".").append(linkField)
					// FROM <.values-table>
				.append(" FROM ").append(valueTableName)
					// V
				.append(" V")
					// WHERE 
				.append(" WHERE ")
					// V.FIELD
				.append("V").append(".").append("FIELD")
					// 
				.append("='").append(f.getName()).append("'")
					// AND 
				.append(" AND ");
		}
	}

	/**
	 * Called by getFieldQuery only when something was written.
	 */
	protected void afterFieldQuery(StringBuilder b, FieldNode fld) throws JsonException {
		if(fld instanceof QueryFieldNode) {
			// Closes the sub-select opened in beforeFieldQuery
			b.append(')');
		}
	}
	
	/**
	 * Both table names come from SqlUtils for this database and a fixed suffix.
	 */
	protected String getDocValueTableName() throws JsonException {
		return SqlUtils.sqlTableName(getDatabase(), "DOV");
	}
	protected String getIdxValueTableName() throws JsonException {
		return SqlUtils.sqlTableName(getDatabase(), "IDV");
	}
	/**
	 * Null means not a document query field; callers then try the index.
	 */
	protected _Field getDocumentQueryField(String fieldName) throws JsonException {
		_Field f = getDatabaseDef().getQueryField(fieldName);
		return f;
	}
	/**
	 * Null when no index is set, so index query fields cannot be resolved.
	 */
	protected _Field getIndexQueryField(String fieldName) throws JsonException {
		if(getIndex()!=null) {
			_Field f = getIndex().getQueryField(fieldName);
			return f;
		}
		return null;
	}

	
	
	// ===========================================================================
	// ===========================================================================
	// ===========================================================================
	
	public abstract boolean supportsNativeJSONQuery() throws JsonException;

	/**
	 * Subclass hook returning the SQL expression that reads the value at jsonPath from the given
	 * JSON column, with type the comparison's type code. The result is written as the left-hand
	 * column of the comparison.
	 */
	public abstract String extractJsonValue(String jsonField, JsonPath jsonPath, int type) throws JsonException;
	
	/**
	 * @param singleChar SQL single char ('_' by default)
	 * @param multiChar SQL multi char ('%' by default)
	 * @return the character to use to escape like tokens in strings 
	 */
	public char getLikeEscapeChar(String value, char singleChar, char multiChar) throws JsonException {
		// Picks the first of ! $ | @ absent from the value, but only when the value contains a SQL
		// wildcard; otherwise, or when all four appear, it returns 0, meaning no escaping.
		// Example: "a_b" gives '!', "a!_b" gives '$'.
		if((value.indexOf(singleChar)>=0) || (value.indexOf(multiChar)>=0)) {
			if(StringUtil.isNotEmpty(value)) {
				if(value.indexOf('!')<0) return '!';
				if(value.indexOf('$')<0) return '$';
				if(value.indexOf('|')<0) return '|';
				if(value.indexOf('@')<0) return '@';
			}
		}
		return 0;
	}
	
   /**
    * Inserts esc before each occurrence of c, and searching again from pos+2 skips the inserted
    * char and the match. Example: "a_b_" with '!' and '_' gives "a!_b!_". With esc 0 the value
    * comes back unchanged.
    */
   public String escapeLikeString(String val, char esc, char c) throws JsonException {
   	if(esc!=0) {
   		int pos = val.indexOf(c);
   		while(pos>=0) {
	   		val = val.substring(0,pos)+esc+val.substring(pos);
	   		pos = val.indexOf(c,pos+2);
	   	}
   		return val;
   	}
   	return val;
   }
	
	/**
	 * Subclasses can override the SQL wildcards; the LIKE code rewrites patterns from whatever
	 * these return.
	 */
	public char getLikeSingleChar() throws JsonException {
		return '_';
	}
	
	public char getLikeMultipleChar() throws JsonException {
		return '%';
	}
	
	// ===========================================================================
	// 
	// ===========================================================================

	protected void asString(StringBuilder b, FieldNode f, Object value) throws JsonException {
		// Only a Java String is accepted; anything else throws.
		if(value instanceof String) {
			addValue(b,value);
		} else {
			throw new JsonDBException(null,"Invalid String value {0}",value);
		}
	}
	
	protected void asNumber(StringBuilder b, FieldNode f, Object value) throws JsonException {
		if(value instanceof Number) {
			addValue(b,value);
		} else {
			throw new JsonDBException(null,"Invalid Number value {0}",value);
		}
	}
	
	/**
	 * Booleans are always written as the numbers 1 and 0, since booleanAsInt is fixed to true.
	 */
	protected void asBoolean(StringBuilder b, FieldNode f, Object value) throws JsonException {
		boolean booleanAsInt = true;
		if(value instanceof Boolean) {
			boolean v = ((Boolean)value).booleanValue();
			if(booleanAsInt) {
				addValue(b,v?1:0);
			} else {
				addValue(b,v?"true":"false");
			}
		} else {
			throw new JsonDBException(null,"Invalid Boolean value {0}",value);
		}
	}
	
	/**
	 * Special and query fields compare dates as epoch milliseconds, so the value is turned into a
	 * long; JSON path fields compare against the ISO 8601 text. Example: the number 1000 binds as
	 * 1000 on a query field but as formatted text on a path field, and a String is parsed for the
	 * former and passed as is for the latter.
	 */
	protected void asTimestamp(StringBuilder b, FieldNode f, Object value) throws JsonException {
		boolean dateAsLong = ((f instanceof SpecialFieldNode) || (f instanceof QueryFieldNode));
		if(value instanceof Number) {
			long l = ((Number)value).longValue();
			if(dateAsLong) {
				addValue(b,l);
			} else {
				addValue(b,DateTimeISO8601.formatISO8601(l));
			}
		} else if(value instanceof Date) {	
			long l = ((Date)value).getTime();
			if(dateAsLong) {
				addValue(b,l);
			} else {
				addValue(b,DateTimeISO8601.formatISO8601(l));
			}
		} else if(value instanceof String) {
			if(dateAsLong) {
				addValue(b,DateTimeISO8601.parseISO8601DateLong((String)value));
			} else {
				addValue(b,value);
			}
		} else {
			throw new JsonDBException(null,"Invalid Date value {0}",value);
		}
	}
	
	/**
	 * With parameters on, each name is the prefix plus the map's current size, so values are
	 * numbered in the order written: Q0, Q1 and so on, appearing as :Q0 in the SQL. Without them,
	 * strings and booleans are quoted through SqlTextUtil and other values are appended with
	 * toString.
	 */
	private void addValue(StringBuilder b, Object value) {
		if(isUseParams()) {
			if(params==null) {
				params = new HashMap<String,Object>(); 
			}
			String pName = paramPrefix+params.size();
			params.put(pName,value);
			b.append(':');
			b.append(pName);
		} else {
			if(value instanceof String) {
				b.append(SqlTextUtil.encodeString((String)value,true));
			} else if(value instanceof Boolean) {
				boolean bv = (Boolean)value;
				b.append(SqlTextUtil.encodeString(bv ? "true":"false",true));
			} else {
				b.append(value);
			}
		}
	}
	
	// ===========================================================================
	// 
	// ===========================================================================
	
	public String toJson() throws JsonException {
		// Parses the string again, independent of the cached generation, and returns null for a
		// blank query.
		Query q = parse();
		return q!=null ? q.asJsonString() : null;
	}
}
