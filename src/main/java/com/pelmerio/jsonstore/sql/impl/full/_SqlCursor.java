package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.jsonpath.JsonPathFactory;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Cursor;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.meta._Field;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.jsonstore.sql.impl.full.CursorImpl.SelectLimit;
import com.pelmerio.jsonstore.sql.query.SqlAggregator;
import com.pelmerio.jsonstore.sql.query.SqlAggregator.Aggregate;
import com.pelmerio.jsonstore.sql.query.SqlQuery;
import com.pelmerio.rdbc.SqlStatement;
import com.pelmerio.sql.ddl.MetaType;
import com.pelmerio.sql.drivers.DBDriver;
import com.pelmerio.sql.drivers.DBDriver.DbType;
import com.pelmerio.sql.sqlbuilder.QBCond;
import com.pelmerio.sql.sqlbuilder.QBField;
import com.pelmerio.sql.sqlbuilder.QBGroupBy;
import com.pelmerio.sql.sqlbuilder.QBJoin;
import com.pelmerio.sql.sqlbuilder.QBJoin.Type;
import com.pelmerio.sql.sqlbuilder.QBNamedParam;
import com.pelmerio.sql.sqlbuilder.QBOrder.Direction;
import com.pelmerio.sql.sqlbuilder.QBOrder.NullHandling;
import com.pelmerio.sql.sqlbuilder.QBSelect;
import com.pelmerio.sql.sqlbuilder.QBTable;
import com.pelmerio.sql.sqlbuilder.QBWith;
import com.pelmerio.sql.sqlbuilder.SQLSelect;
import com.pelmerio.sql.sqlbuilder.SQLSelectUnion;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query processor class.
 * <p>
 * We use a recursive CTE if the database supports it.
 * <br> We use standard SELECT if the database does not support it.
 * </p>
 */
public class _SqlCursor {
	
	public static final String VALUEEND_SEP = " ";
    /**
     * When true, only the overload that takes a CursorImpl alone logs the generated SQL through
     * Platform.log; the overload that takes an explicit driver never logs.
     */
    public static boolean PRINT_SQL = false;
    private static final boolean CAT_USE_GROUP = true;

    /**
     * Column names declared on the recursive WITH REC clause; the recursive branch joins on REC's
     * STOREID and UNID through these names, so both must appear in this list.
     */
    private static String[] RECSTORE_FIELDS = {"DOCID","STOREID","UNID","PSTOREID","PARENT","LEVEL","JSON","READF","P"};
    
	/**
	 * Supplies every query setting read below: store, index, keys, options, limits, categories and
	 * hierarchy depth.
	 */
	private CursorImpl cursor;
	
	/**
	 * True when the caller asked only for a row count; aggregates are then not parsed, and no
	 * ORDER BY is added.
	 */
	private boolean count;
	/**
	 * True when the count can be one plain count(*) with no grouping per category and no recursion
	 * over levels.
	 */
	private boolean directCount;
	private boolean recursiveCTE;
	/**
	 * Set by _sqlCursorStoreSql when a _ftRank sort entry exists and the driver supports ranking;
	 * it makes RK the first sort key and causes the rank column to be selected.
	 */
	private boolean shouldOrderFtRank;
	
	private DatabaseImpl database;
	private StoreImpl store;
	private SqlQuery queryObject;
	private OrderBy[] orderBy;
	private AggregateEntry[] agg;	
	
	private DBDriver driver;
	private DBDriver.DbType dbType;

	/**
	 * NULL_NEED_* flags mean the database needs an explicit NULLS FIRST/LAST clause to get that
	 * placement in that direction. NULL_HEAVY_* flags mean the placement is forced instead by
	 * sorting first on an extra 0/1 column (QN or QK). When both apply, the heavy column wins,
	 * because addOrderByStatement tests it first.
	 */
	private boolean NULL_NEED_FIRST_ASC;
	private boolean NULL_NEED_FIRST_DESC;
	private boolean NULL_HEAVY_FIRST_DESC;
	private boolean NULL_HEAVY_FIRST_ASC;
	
	private boolean NULL_NEED_LAST_ASC;
	private boolean NULL_NEED_LAST_DESC;
	private boolean NULL_HEAVY_LAST_DESC;
	private boolean NULL_HEAVY_LAST_ASC;

	/**
	 * Typed SQL NULL literals used to fill placeholder columns, so that every branch of a UNION
	 * has the same column count and compatible types.
	 */
	private String NULL_AS_STRING;
	private String NULL_AS_NUMBER;
	private String NULL_AS_BOOLEAN;
	private String NULL_AS_TIMESTAMP;
	private String NULL_AS_JSON;
	
	/**
	 * SQL literal for an empty string. It is used as the least key for ascending category rows and
	 * as the BP/P path placeholder; SQL Server overrides it with an nvarchar cast so the types
	 * match the other UNION branches.
	 */
	private String EMPTY_STRING = "''";
	private String EMPTY_JSONSTRING = "''";
	
	/**
	 * Sort entry kinds: SPECIAL is a built-in column such as _unid, FTRANK is the full-text rank,
	 * DOCV and IDXV come from the document or index value tables through a QT<i> join, and JSON is
	 * a path extracted from the JSON column.
	 */
	protected static final int FIELD_ORDERBY_SPECIAL = 0;
	protected static final int FIELD_ORDERBY_FTRANK = 1;
	protected static final int FIELD_ORDERBY_DOCV = 2;
	protected static final int FIELD_ORDERBY_IDXV = 3;
	protected static final int FIELD_ORDERBY_JSON = 4;
	
	/**
	 * Aggregate kinds: ALL is "$" (a row count), DOCV and IDXV come from a value table through a
	 * QA join, and JSON is an extracted path expression.
	 */
	protected static final int FIELD_AGG_ALL = 0;
	protected static final int FIELD_AGG_DOCV = 1;
	protected static final int FIELD_AGG_IDXV = 2;
	protected static final int FIELD_AGG_JSON = 3;
	
	/**
	 * One parsed sort entry. sqlField is the SQL expression sorted on, exposed in the output as
	 * column QF<i>. The null helpers combine this entry's direction and nullHandling with the
	 * database flags of the enclosing instance.
	 */
	protected final class OrderBy {
		int kind;
		String name;
		boolean desc;
		String sqlField;
		int type;
		_Field field;
		NullHandling nullHandling;
		
		/**
		 * Built-in columns are treated as never null, so nullsFirstStatement and
		 * nullsLastStatement never emit a NULLS clause for them; every other kind may be missing
		 * for a document.
		 */
		boolean canBeNull() {
			if(kind==FIELD_ORDERBY_SPECIAL) {
				return false;
			} else {
				return true;
			}
		}
		/**
		 * Reports whether this entry needs a QN helper column to place its nulls. NONE handling
		 * never does.
		 */
		boolean nullsHeavy() {
			switch(nullHandling) {
			case FIRST: return nullsFirstHeavy();
			case LAST: return nullsLastHeavy();
			default: return false;
			}
		}
		/**
		 * Reports whether this entry needs an explicit NULLS clause. NONE handling never does.
		 */
		boolean nullsStatement() {
			switch(nullHandling) {
			case FIRST: return nullsFirstStatement();
			case LAST: return nullsLastStatement();
			default: return false;
			}
		}
		/**
		 * Unlike the *Statement variants, the heavy checks do not consult canBeNull, so a special
		 * column can still get a QN column.
		 */
		boolean nullsFirstHeavy() {
			if((desc && NULL_HEAVY_FIRST_DESC) || 
			  (!desc && NULL_HEAVY_FIRST_ASC)){
				return true;
			}
			return false;
		}
		boolean nullsFirstStatement() {
			if(canBeNull() && 
			  ((desc && NULL_NEED_FIRST_DESC) || (!desc && NULL_NEED_FIRST_ASC))) {
				return true;
			}
			return false;
		}
		boolean nullsLastHeavy() {
			if((desc && NULL_HEAVY_LAST_DESC) || 
			 (!desc && NULL_HEAVY_LAST_ASC)){
				return true;
			}
			return false;
		}
		boolean nullsLastStatement() {
			if(canBeNull() && 
			  ((desc && NULL_NEED_LAST_DESC) || (!desc && NULL_NEED_LAST_ASC))) {
				return true;
			}
			return false;
		}
	};
	
	protected static final class AggregateEntry {
		int				kind;
		Aggregate	agg;
		String 			name;
		int				fieldIndex;
		_Field			field;
		String 			sqlField;
	}
	
	/**
	 * Only DB2 takes the full-text search string inline in the SQL; every other database receives
	 * it through the :ftsearch named parameter.
	 */
	public static final boolean isInlineFTQuery(CursorImpl cursor) {
		return isInlineFTQuery(cursor.getSession().getSqlContext().getDbDriver().getDatabaseType());
	}

	private static boolean isInlineFTQuery(DbType dbType) {
		if(dbType==DbType.DB2) {
			return true;
		}
		return false;
	}

	
    // This is used only when the SqlCursor object is not there
	// Maybe cursor.getQueryObject should not be necessary
    public static String sqlCursorStoreSql(CursorImpl cursor, boolean countOnly) throws JsonException {
        // Uses the session's driver and the cursor's own query object, so the generated SQL
        // matches the live connection.
        DBDriver driver = cursor.getSession().getSqlContext().getDbDriver();
        SqlQuery queryObject = cursor.getQueryObject(); // We use the query object of the cursor to bind properly the SqlQuery implementation class
        _SqlCursor c = new _SqlCursor(driver,queryObject,cursor,countOnly);
        String sql = c._sqlCursorStoreSql();
        if(PRINT_SQL) {
            Platform.log("Cursor SQL:\n{0}",sql);
        }
        return sql;
    }

    /**
     * Wraps the cursor's query in an anonymous SqlQueryImpl whose getDBDriver returns the given
     * driver. Any raw SQL from the query object is then produced for that driver rather than for
     * the session's driver.
     */
    public static String sqlCursorStoreSql(final DBDriver driver, CursorImpl cursor, boolean countOnly) throws JsonException {
    	
    	// Bind the query to the provided driver
        SqlQuery queryObject = new SqlQueryImpl(
        		cursor.getQuery(),
        		cursor.getDatabase(), 
        		cursor.getIndex()!=null ? cursor.getIndex()._index : null, 
        		cursor.getOptions(),
        		cursor.getQueryParams()) {
        	@Override
        	public DBDriver getDBDriver() throws JsonException {
        		return driver;
        	}
        };
        _SqlCursor c = new _SqlCursor(driver,queryObject,cursor,countOnly);
        String sql = c._sqlCursorStoreSql();
        return sql;
    }
    
    public static SqlStatement sqlCursorStoreStatement(CursorImpl cursor, boolean countOnly) throws JsonException {
        // Prepares the generated text on the session connection; the second argument 0 is passed
        // through unchanged.
        return cursor.getSession().getConnection().prepareStatement(sqlCursorStoreSql(cursor,countOnly),0);
    }
    
    /**
     * Keys may be compound, given as an Object[] or a List. Anything else, null included, counts
     * as one value. For example, a key {"a",3} yields 2, so two key conditions are built.
     */
    public static int arrayLength(Object o) {
        if(o instanceof Object[]) {
            return ((Object[])o).length;
        }
        if(o instanceof java.util.List) {
            return ((java.util.List<?>)o).size();
        }
        return 1; // Single value
    }

    /**
     * For a single, non-array value the index is ignored and the value itself is returned.
     */
    public static Object arrayValue(Object o, int index) {
        if(o instanceof Object[]) {
            return ((Object[])o)[index];
        }
        if(o instanceof java.util.List) {
            return ((java.util.List<?>)o).get(index);
        }
        return o;
    }
    
    /**
     * Names the bind parameter for each part of a compound key. Part 0 keeps the bare name so
     * single-value binding still works: arrayParam("startkey",0) is "startkey", and
     * arrayParam("startkey",2) is "startkey2".
     */
    public static String arrayParam(String name, int suffix) {
        return suffix>0 ? name+suffix : name;
    }
    
	// ========================================================================================
    
    _SqlCursor(DBDriver driver,
    		SqlQuery queryObject, 
    		CursorImpl cursor, 
    		boolean countOnly) throws JsonException {
    
    	// Basic settings
		this.cursor = cursor;
    	// Recursive CTE support is decided by the cursor for this driver, and it also affects
    	// directCount on the next lines.
    	this.recursiveCTE = cursor.supportsRecursiveCTE(driver);
		this.count = countOnly;
		// If we don't have any categories, then we can do a simple select count from ...
		this.directCount = countOnly && (cursor._categoryCount==0) && (cursor._hierarchical<=0 || !recursiveCTE);
        this.database = cursor._database;
        this.store = cursor._store;
        this.queryObject = queryObject;
    	this.driver = driver;
    	this.dbType = driver.getDatabaseType();
    	
    	// Configure the database specific emulation
    	switch(this.dbType) {
	    	// DB2: ascending nulls-first is set both as heavy and as needing a clause, and the
	    	// heavy QN column wins. Descending nulls-last gets an explicit NULLS LAST clause.
	    	case DB2: {
	       		NULL_HEAVY_FIRST_ASC = true;
	    		NULL_NEED_FIRST_ASC = true;
	    		
	    		NULL_NEED_LAST_DESC = true;
	    		NULL_AS_STRING = "CAST(NULL AS VARCHAR(1))";
	    		NULL_AS_NUMBER = "CAST(NULL AS DOUBLE PRECISION)";
	    		NULL_AS_BOOLEAN = "CAST(NULL AS SMALLINT)";
	    		NULL_AS_TIMESTAMP = "CAST(NULL AS TIMESTAMP)";
	    		NULL_AS_JSON = NULL_AS_STRING;
	    		break;
	    	}
	    	
	    	// Derby: ascending nulls-first uses a clause, while descending nulls-first is forced
	    	// through a QN column, since heavy is checked before the clause.
	    	case DERBY: {
	    		NULL_NEED_FIRST_ASC = true;
	    		NULL_HEAVY_FIRST_DESC = true;
	    		NULL_NEED_FIRST_DESC = true;
	        	NULL_AS_STRING = "CAST(NULL AS VARCHAR(256))";
	    		NULL_AS_NUMBER = "CAST(NULL AS DOUBLE PRECISION)";
	    		NULL_AS_BOOLEAN = "CAST(NULL AS SMALLINT)";
	    		NULL_AS_TIMESTAMP = "CAST(NULL AS TIMESTAMP)";
	    		NULL_AS_JSON = NULL_AS_STRING;
	    		break;
	    	}
	    	
	    	// MySQL and MariaDB accept an untyped NULL in every UNION position, so all
	    	// placeholders are the bare keyword.
	    	case MYSQL:
	    	case MARIADB: {
	    		NULL_NEED_FIRST_ASC = true;
	    		NULL_HEAVY_FIRST_DESC = true;
	    		NULL_NEED_FIRST_DESC = true;
	        	NULL_AS_STRING = "NULL";
	    		NULL_AS_NUMBER = NULL_AS_STRING;
	    		NULL_AS_BOOLEAN = NULL_AS_STRING;
	    		NULL_AS_TIMESTAMP = NULL_AS_STRING;
	    		NULL_AS_JSON = NULL_AS_STRING;
	    		break;
	    	}
	    	
	    	// PostgreSQL: only ascending nulls-first and descending nulls-last get clauses. With
	    	// native JSON, the JSON placeholder is cast to the driver's JSON type name; if getType
	    	// throws, the exception is logged and construction continues with NULL_AS_JSON left
	    	// unset.
	    	case POSTGRESQL: {
	    		NULL_NEED_FIRST_ASC = true;
	    		// By default, null last on descending, assume that we don't want to customize the NULLS order
	    		NULL_NEED_FIRST_DESC = false;
	    		NULL_NEED_LAST_ASC = false;
	    		NULL_NEED_LAST_DESC = true;
	        	NULL_AS_STRING = "NULL";
	    		NULL_AS_NUMBER = "CAST(NULL AS DOUBLE PRECISION)";
	    		NULL_AS_BOOLEAN = "CAST(NULL AS SMALLINT)";
	    		NULL_AS_TIMESTAMP = "CAST(NULL AS TIMESTAMP)";
	    		if(driver.supportsNativeJSONQuery()) {
		    		try {
						NULL_AS_JSON = "NULL::"+driver.getType(MetaType.JSON);
			    		EMPTY_JSONSTRING = "'\"\"'";
					} catch (SQLException ex) {
						Platform.log(ex);
					}
	    		} else {
	    			NULL_AS_JSON = NULL_AS_STRING;
	    		}
	    		break;
	    	}
	    	// SQLite: no NULLS clause is emitted here. Descending nulls-first and ascending
	    	// nulls-last can be forced only through QN/QK helper columns.
	    	case SQLITE: {
	    		// SQLite always gives the nulls first on a descending order
	    		NULL_HEAVY_FIRST_DESC = true;
	    		
	    		NULL_HEAVY_LAST_ASC = true;
	        	NULL_AS_STRING = "NULL";
	    		NULL_AS_NUMBER = "NULL";
	    		NULL_AS_BOOLEAN = "NULL";
	    		NULL_AS_TIMESTAMP = "NULL";
	    		NULL_AS_JSON = NULL_AS_STRING;
	    		break;
	    	}
	    	
	    	// SQL Server: descending nulls-first and ascending nulls-last are both set as heavy
	    	// and as needing a clause, and the heavy column wins. Placeholders use NVARCHAR(max),
	    	// FLOAT and DATETIME2 casts.
	    	case SQLSERVER: {
	    		NULL_NEED_FIRST_ASC = false;
	    		NULL_NEED_FIRST_DESC = true;
	    		NULL_HEAVY_FIRST_DESC = true;
	
	    		NULL_NEED_LAST_ASC = true;
	    		NULL_NEED_LAST_DESC = false;
	    		NULL_HEAVY_LAST_ASC = true;
	    		
	    		NULL_AS_STRING = "CAST(NULL AS NVARCHAR(max))";
	    		NULL_AS_NUMBER = "CAST(NULL AS FLOAT)";
	    		NULL_AS_BOOLEAN = "CAST(NULL AS SMALLINT)";
	    		NULL_AS_TIMESTAMP = "CAST(NULL AS DATETIME2)";
	    		NULL_AS_JSON = NULL_AS_STRING;
	    		
	    		EMPTY_STRING = "cast('' as nvarchar(max))";
	    		break;
	    	}
	    	
	    	
	    	// Other databases request NULLS FIRST clauses in both directions and use typed casts
	    	// for placeholders.
	    	default: {
	    		NULL_NEED_FIRST_ASC = true;
	    		NULL_NEED_FIRST_DESC = true;
	        	NULL_AS_STRING = "NULL";
	    		NULL_AS_NUMBER = "CAST(NULL AS DOUBLE PRECISION)";
	    		NULL_AS_BOOLEAN = "CAST(NULL AS SMALLINT)";
	    		NULL_AS_TIMESTAMP = "CAST(NULL AS DATETIME)";
	    		NULL_AS_JSON = NULL_AS_STRING;
	    		break;
	    	}
    	}
    }

    // ========================================================================================

    public String getSource() {
    	// Used only in error messages; it names the index if there is one, otherwise the store,
    	// otherwise the database.
    	if(cursor._store!=null) {
    		if(cursor._index!=null) {
    			return cursor._index.toString();
    		} else {
    			return cursor._store.toString();
    		}
    	} else {
    		return cursor._database.toString();
    	}
    }
    
    /**
     * Decides whether offset/limit goes on the outermost union. Counts never get one. Flat or
     * single-level cursors (_hierarchical<=1) always get it when it is supported and set. For
     * deeper hierarchies without a CTE, it applies only with RANGE_ROOT and no categories. With a
     * CTE and depth above 1, the result is NONE, because the limit is placed on the root select
     * inside the WITH instead. For example, depth 3 with CTE support and limit 10 returns NONE
     * here.
     */
    public SelectLimit getMainSelectLimit() throws JsonException {
		// If we use existing limit, apply the offset/limit only on the initial select
		SelectLimit limit = cursor.supportsOffsetLimit(driver);
		if(!count && limit!=SelectLimit.NONE && (cursor._limit>0 || cursor._skip>0)) {
			if(cursor._hierarchical<=1) {
				return limit;
			}
			if (!recursiveCTE) {
		    	if((cursor._options&Cursor.RANGE_ROOT)!=0 && cursor._categoryCount==0) {
		    		// Post select offset limit, if we are preserving the hierarchy
		    		return limit;
		    	}
	    	}
		}
		return SelectLimit.NONE;
    }
    
	/**
	 * True only on categorized cursors. Because _sqlCursorStoreSql rejects NULLS options when
	 * categories exist, the branch actually taken then tests the *_LAST flags. For example, on
	 * SQLite ascending, NULL_HEAVY_LAST_ASC makes this true, which adds a QK column to every
	 * branch.
	 */
	public boolean heavyNullKey() throws JsonException {
		if(canKeyBeNull()) {
			if((cursor._options&Cursor.NULLS_LAST)!=0) {
				if( cursor._descending && NULL_HEAVY_FIRST_DESC ||
				   !cursor._descending && NULL_HEAVY_FIRST_ASC) {
					return true;
				}
			} else {
				if( cursor._descending && NULL_HEAVY_LAST_DESC ||
				   !cursor._descending && NULL_HEAVY_LAST_ASC) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Key columns can be null or empty only on categorized cursors, whose category rows fill UNID
	 * and AKEY with NULL_AS_STRING or EMPTY_STRING.
	 */
	public boolean canKeyBeNull() throws JsonException {
		if(cursor._categoryCount>0) {
			return true;
		}
		return false;
	}

    
    protected String _sqlCursorStoreSql() throws JsonException {
    	
    	SQLSelect union = null;
    	
        // Stored in fields rather than only passed along, because addQueryCondition reads
        // this.orderBy to build the compound key conditions.
        orderBy = parseOrderBy();
        // In count mode agg stays null, and every aggregate helper then does nothing.
        agg = count ? null : parseAggregate();

        // We need to order if we have categories, by construction really
        if(cursor._categoryCount > 0) {
        	if((cursor._options&(Cursor.NULLS_NATURAL|Cursor.NULLS_LAST))!=0) {
        		throw new JsonDBException(null, "NULLS order cannot be forced for categorized queries");
        	} 
        
            if(orderBy == null) {
        		throw new JsonDBException(null, "Cannot categorize a cursor on a store without an explicit orderby, {0}",cursor);
        	}
            
            // Category i groups by sort entries 0..i, so the sort needs at least start+count
            // entries. For example, categoryStart 1 with categoryCount 2 needs three entries.
            if(orderBy.length < cursor._categoryStart+cursor._categoryCount) {
        		throw new JsonDBException(null, "To many categories requested (count={0},start{1}) for the sort order ({2}), {3}",
        				cursor._categoryCount,
        				cursor._categoryStart,
        				orderBy.length,
        				cursor);
            }
        } else {
        	// DATA_CATONLY drops the document rows, so without categories the query would have no
        	// branch at all.
        	if((cursor._options&Cursor.DATA_CATONLY)!=0) {
        		throw new JsonDBException(null, "The category only option requires some categories to be defined, {0}",cursor);
        	}
        }
        
    	// Only order if we are not in direct count mode
    	shouldOrderFtRank = false;
        // A _ftRank entry turns on rank ordering only when the driver can rank; otherwise the
        // entry is ignored when the ORDER BY is built. A JSON-path sort is refused outright on
        // drivers without native JSON query support.
        if(orderBy != null && !directCount) {
            for(int i=0; i<orderBy.length; i++) {
            	switch(orderBy[i].kind) {
                case FIELD_ORDERBY_FTRANK:
                	if(driver.supportsFullTextSearchRanking()) {
                		shouldOrderFtRank = true;
                	}
                	break;
                case FIELD_ORDERBY_JSON:
                	// Make sure we can sort using JSON
                	if(!driver.supportsNativeJSONQuery()) {
               			throw new JsonDBException(null, "Cannot sort use JSON query with this database {0}",driver);
                	}
                	break;
                default:
                	break;
                }
            }
        }
        
        // With categories, the document rows come first (unless DATA_CATONLY), followed by one
        // grouped branch per level. For example, start 0 and count 2 add branches with LEVEL 1
        // (grouped on entry 0) and LEVEL 2 (grouped on entries 0 and 1).
        if(cursor._categoryCount<=0) {
        	union = _sqlCursorStoreStatement(orderBy, agg, null, -1);
        } else {
        	if((cursor._options&Cursor.DATA_CATONLY)==0) {
        		union = _sqlCursorStoreStatement(orderBy, agg, null, -1);
        	}
        	int last = cursor._categoryStart + cursor._categoryCount;
        	for(int i=cursor._categoryStart; i<last; i++) {
        		union = _sqlCursorStoreStatement(orderBy, agg, union, i);
        	}
        }
        
        // Order by statement using the QF field
        if(!count) {
        	// The ordering applies to the whole union through the QF/QN/QK output aliases, which
        	// every branch must provide.
        	_sqlCursorStoreStatementOrderBy(orderBy,union);
        }
        
		// Apply the main limit
        switch(getMainSelectLimit()) {
        // LIMITONLY binds :fetch, LIMITONLY_STATIC inlines the cursor's fetch value, and
        // OFFSETLIMIT binds :offset and :limit. Any other value adds nothing.
        case LIMITONLY: union.setLimit(new QBNamedParam("fetch")); break;
        case LIMITONLY_STATIC: union.setLimit(cursor.getFetch()); break;
        case OFFSETLIMIT: {
        	union.setOffset(new QBNamedParam("offset")); 
        	union.setLimit(new QBNamedParam("limit")); 
        	break;
        }
		default:
        }
        
        // Generate the statement
        String sql = _SqlUtils.generateSelect(driver,union);
        return sql;
    }
    
    /**
     * Builds one UNION branch. A catIdx of -1 means document rows, while catIdx >= 0 means
     * category rows grouped on sort entries 0..catIdx. When union is given, the branch is appended
     * to it and the union is returned.
     */
    protected SQLSelect _sqlCursorStoreStatement(OrderBy[] orderBy, AggregateEntry[] agg, SQLSelect union, int catIdx) throws JsonException {

        SQLSelect select = new SQLSelect();
        
        QBTable mainTable = null;
        QBTable docTable = null;
        QBTable indexTable = null;
        
        // Without an index the document table is the main table. With an index, the index rows
        // drive the query and the document table is joined on DOCID for UNID, parent and JSON.
        if(cursor._index==null) {
        	mainTable = select.addTable(SqlUtils.getDocumentTableName(database), "D");
        	docTable = mainTable;
        } else {
        	mainTable = select.addTable(SqlUtils.getIndexTableName(database), "I");
        	indexTable = mainTable;
        	docTable = select.createTable(SqlUtils.getDocumentTableName(database), "D");
        	select.addJoin(docTable, Type.INNER, mainTable.getField("DOCID"), docTable.getField("DOCID"));
        }
        
        int hierarchical = cursor._hierarchical;
        // Sort-field joins are still needed in direct count mode, because compound key conditions
        // in addQueryCondition reference sqlField expressions such as QT0.FNUM.
        if(directCount) {
        	select.addFormula("count(*)");
        	addQueryCondition(select, mainTable, docTable, indexTable);
        	addOrderByFieldsJoins(select, mainTable, orderBy, Integer.MAX_VALUE, false);
        } else {
	        if(catIdx>=0) {
	        	if(count) {
		        	// In count mode each group yields one row here; an outer query wrapped below
		        	// counts those rows.
		        	select.addFormula("1 CT1");
	        	} else {
		            // Select the fields using generic formula
		            select.addFormula("0","RID");
		            select.addFormula("0","DOCID");
		            select.addFormula(NULL_AS_STRING,"STOREID");
		            
		            // Use the least of a key (empty/null)
		            if(cursor._descending) {
		            	select.addFormula(NULL_AS_STRING,"UNID");
		            } else {
		            	select.addFormula(EMPTY_STRING,"UNID");
		            }
		            
		            select.addFormula(NULL_AS_STRING,"PSTOREID");
		            select.addFormula(NULL_AS_STRING,"PARENT");
		            // Category rows get LEVEL catIdx+1, so level 1 is the first category, while
		            // document rows have LEVEL 0; the descending ORDER BY on LEVEL relies on this.
		            select.addFormula(Integer.toString(catIdx+1),"LEVEL");
		            
		            // Add the AKEY, null or least of key
		            if(indexTable!=null) {
		            	if(cursor._descending) {
		            		select.addFormula(NULL_AS_STRING,"AKEY");
		            	} else {
		            		select.addFormula(EMPTY_STRING,"AKEY");
		            	}
		            }
		            if(!count) {
			            if(cursor.forDocuments() || cursor.supportsModDates()) {
							select.addFormula("0");
							select.addFormula(NULL_AS_STRING);
							select.addFormula("0");
							select.addFormula(NULL_AS_STRING);
							select.addFormula("0");
			            }
			            if(cursor.forDocuments()) {
							select.addFormula(NULL_AS_STRING);
							select.addFormula("0");
							select.addFormula(NULL_AS_STRING);
							select.addFormula("0");
			            }
			            select.addFormula(NULL_AS_JSON,"JSON");
			            select.addLiteral(0,"READF");
			            // Only category rows compute real aggregate values; document rows fill the
			            // QAF columns with typed nulls through _sqlDocument.
			            addAggregateFieldsJoins(select, mainTable, agg);
			            addAggregateFieldsAsColumns(select,agg,false/*asNulls*/);
		            }
	        	}
	            // We add all the joins to reproduce the order by
	        	addOrderByFieldsJoins(select, mainTable, orderBy, catIdx, false);
	        	if(!count) {
		            // Add all the separate columns for content to have homogeneous results
		            addOrderByFieldsAsColumns(select, orderBy, catIdx);
	        	}
	            // These match the BP and P columns the recursive document branch produces, keeping
	            // the union branches aligned.
	            if(this.recursiveCTE && hierarchical>1) {
	            	select.addFormula(EMPTY_STRING,"BP");
	            	select.addFormula(EMPTY_STRING,"P");
	            } else {
		            // We use this heavy flag to force the null last/first (when available) when we cannot do it otherwise
	            	if(heavyNullKey()) {
	            		// Category rows get QK 0 and document rows get QK 1, so sorting on QK
	            		// ascending places a category row ahead of documents that share its QF
	            		// values.
	            		select.addLiteral(0,"QK");
	            	}
	            }
	            addQueryCondition(select, mainTable, docTable, indexTable);
	            // Groups on the sort expressions up to this level, skipping rank entries. For
	            // example, catIdx 1 with sorts @price,@name groups by QT0.FNUM and QT1.FTXT (for a
	            // numeric price and a text name).
	            for(int i=0; i<=catIdx; i++) {
	                OrderBy o = orderBy[i];
	                switch(o.kind) {
	                case FIELD_ORDERBY_SPECIAL:
	                case FIELD_ORDERBY_DOCV:
	                case FIELD_ORDERBY_IDXV:
	                case FIELD_ORDERBY_JSON:
		                select.addGroupBy(new QBGroupBy(null,o.sqlField));
	            		break;
	            	default: break;
	                }
	            }
	            if(count) {
	                // Create an external query to count the grouped rows
	                SQLSelect s2 = new SQLSelect();
	                s2.addFormula("count(*)");
	                // SELECT count(*) FROM (grouped select) CAT<n> gives the number of distinct
	                // groups at this level.
	                s2.addTable(new com.pelmerio.sql.sqlbuilder.QBSelect(select,"CAT"+catIdx));
	                select = s2;
	            }
	        } else {
	        	// Select the fields
	        	_sqlDocument(select, mainTable, docTable, indexTable, orderBy, agg, false);
	
	            // The root select (select) and the recursive child select (select2) become the two
	            // members of the WITH REC union.
	            if(recursiveCTE && hierarchical>1) {
	            	// Build the SELECT for the recursion using the CTE
	
	                SQLSelect select2 = new SQLSelect();
	                QBTable mainTable2 = null;
	                QBTable docTable2 = null;
	                QBTable indexTable2 = null;
            	
	                if(cursor._index==null) {
	                	mainTable2 = select2.addTable(SqlUtils.getDocumentTableName(database), "R");
	                	docTable2 = mainTable2;
	                } else {
	                	mainTable2 = select2.addTable(SqlUtils.getIndexTableName(database), "R");
	                	indexTable2 = mainTable2;
	                	docTable2 = select.createTable(SqlUtils.getDocumentTableName(database), "RD");
	                	select2.addJoin(docTable2, Type.INNER, mainTable2.getField("DOCID"), docTable2.getField("DOCID"));
	                }

	                // QF values are computed on root rows only; children copy them from REC below.
	                // They are skipped under rank ordering, where RK leads instead.
	                if(!count && !shouldOrderFtRank) {
			            // Add all the separate columns for content to have homogeneous results
			            addOrderByFieldsAsColumns(select, orderBy, Integer.MAX_VALUE);
	                }

	                // For recursive, we need the path also
	            	if(indexTable2!=null) {
	            		// Select the AKEY and the UNID
	                  	if(cursor.getIndex()._index.isUniqueKey()) {
	                  		select.addFormula("I.AKEY","BP");
	                  	} else {
	                  		select.addFormula(driver.sqlConcat(new String[]{"I.AKEY","'\t'","D.UNID"}),"BP");
	                  	}
	                	select.addFormula(EMPTY_STRING,"P"); // No path for index
	                } else {
	                	// Select only the UNID
	                	select.addFormula("D.UNID","BP");
	                	select.addFormula(EMPTY_STRING,"P");
	                }
	            	
			       	// Select the condition
			        // Here we decide if we apply the initial limit directly in the query
			            	
			        // We perform the select in 2 queries
		        	// 1- Select all the documents according to the criterias
			        // 2- Apply offset/limit
			        // With some (SQLITE), we do the limit after selecting all the ROOT Ids
			            	
			        boolean initialSelectLimits =	(cursor._options&Cursor.RANGE_ROOT)!=0 && // Preserve hierarchy
			                    					!count && // Not counting
			                    					cursor._categoryCount==0 && // No categories
			                    					cursor.supportsOffsetLimit(driver)!=SelectLimit.NONE && // Limit is supported
			                    					(cursor._limit>0 || cursor._skip>0); // Has some offset or end
			        
	                // SQLite is the only database that gets the limited root select wrapped as a
	                // derived table here; the others set the limit on the root select further
	                // down.
	                boolean preSelectDocuments = this.dbType == DbType.SQLITE;
			        
			        if(initialSelectLimits && preSelectDocuments) {
			        	boolean sqlite = (this.dbType == DbType.SQLITE);
			        	if(sqlite) {
	    			        // On this path the conditions, ordering and limit all go on the root
	    			        // select, so the limit counts root documents before recursion adds
	    			        // their children. initialSelectLimits already excludes NONE, so any
	    			        // other value reaching default raises IllegalStateException.
	    			        addQueryCondition(select, mainTable, docTable, indexTable);
				            _sqlCursorStoreStatementOrderBy(orderBy, select);
	    	        		switch(cursor.supportsOffsetLimit(driver)) {
	    		            case LIMITONLY: select.setLimit(new QBNamedParam("fetch")); break;
	    		            case LIMITONLY_STATIC: select.setLimit(cursor.getFetch()); break;
	    		            case OFFSETLIMIT: {
	    		            	select.setOffset(new QBNamedParam("offset")); 
	    		            	select.setLimit(new QBNamedParam("limit")); 
	    		            	break;
	    		            }
	    	        		default:
	    	        			throw new IllegalStateException();
	    	            	}
	    			        // Wrap the limited select in an outer select
	    					SQLSelect allSel = new SQLSelect();
	    					// The outer SELECT * over the limited select becomes the union's root
	    					// member in place of the limited select itself.
	    					allSel.addAllFields();
	    					allSel.addTable(new QBSelect(select));
	    					select = allSel;
	    					
			        	} else {
			        		SQLSelect pre = _selectRootDocIDs(orderBy);
				            select.addCond(new QBCond.In(mainTable.getField("DOCID"), pre));
				            if(indexTable!=null) {
				            	addRowStaticSelection(select, indexTable, false/*responses*/);
				            }
			        	}
			        } else {
			            addQueryCondition(select, mainTable, docTable, indexTable);
			        }
			
			        // Create another SELECT using the CTE (union) for the response
			        _sqlDocument(select2, mainTable2, docTable2, indexTable2, orderBy, agg, true);
			        // Add all the order by fields
		            if(orderBy != null && !count && !shouldOrderFtRank) {
		                for(int i=0; i<orderBy.length; i++) {
		                    if(orderBy[i].kind!=FIELD_ORDERBY_FTRANK) {
		                    	select2.addFormula("REC.QF"+i,"QF"+i);
		                    }
		                }
		                for(int i=0; i<orderBy.length; i++) {
		                    OrderBy o = orderBy[i];
		                    if(orderBy[i].kind!=FIELD_ORDERBY_FTRANK && o.nullsHeavy()) {
		                    	select2.addFormula("REC.QN"+i,"QN"+i);
		                    }
		                }
		            }
	            	select2.addFormula("REC.BP","BP");
	            	if(indexTable2!=null) {
	            		// Extends the parent's path with this child's UNID; for index cursors the
	            		// UNID comes from the joined document table RD.
	            		select2.addFormula(driver.sqlConcat(new String[]{"REC.P","' '","RD.UNID"}),"P");
	            	} else {
	            		// Build the path
	            		select2.addFormula(driver.sqlConcat(new String[]{"REC.P","' '","R.UNID"}),"P");
	            	}
	                // Add full ranking field if necessary
	                if(shouldOrderFtRank) {
	                	// Children inherit the root's rank, so they stay next to it when RK leads
	                	// the order.
	                	select2.addFormula("REC.RK","RK");
	                }
	                if(hierarchical!=Integer.MAX_VALUE) {
	                    // Roots have LEVEL 0, and recursion only expands REC rows below
	                    // hierarchical-1. With hierarchical 3, rows at levels 0 and 1 are
	                    // expanded, producing levels 1 and 2, which gives three levels in all.
	                    // Integer.MAX_VALUE means no depth limit.
	                    select2.addCond(new QBCond.Lt(new QBField(null,"LEVEL"),hierarchical-1));
	                }
		            // With responses=true, children may come from every hierarchy source store
		            // rather than only the cursor's store.
		            addRowStaticSelection(select2, mainTable2, true/*responses*/);
		            
		        	// Apply the security checks
			    	if(database.hasDocumentReaderSecurity()) {
		    	        // Add the SELECT statement to check the security
		    			QBCond secCond = _SqlSecurity.sqlAccessCondition(database,store!=null?store.getId():null,docTable2);
		    			select2.addCond(secCond);
		    		}        
			    		        	
	                // Now combine the two selects to create the recursive UNION
			        SQLSelect recSelect = new SQLSelect("REC");
			        if(count) {
				        recSelect.addFormula("count(*)");
	                } else {
				        recSelect.addAllFields();
	                }
			        QBWith with = new QBWith("REC");
			        with.setRecursive(true);
			        with.setFields(RECSTORE_FIELDS);
			        recSelect.setWith(with);
	
			        SQLSelectUnion unionSelect = new SQLSelectUnion(true);
			        // A row is a child when its PSTOREID/PARENT equals the STOREID/UNID of a row
			        // already in REC.
			        select2.addJoin(recSelect.getTable(), Type.INNER, with.getFields("STOREID","UNID"), docTable2.getFields("PSTOREID","PARENT"));
	                unionSelect.addSelect(select);
	                unionSelect.addSelect(select2);
	                
	                // Set the union into the WITH clause to realize the RECURSIVE
	                 with.setSelect(unionSelect);

					// Without pre select, apply the limiter on the main doc select
		        	if(initialSelectLimits && !preSelectDocuments) {
				        _sqlCursorStoreStatementOrderBy(orderBy, select);
	    	        	switch(cursor.supportsOffsetLimit(driver)) {
		                case LIMITONLY: select.setLimit(new QBNamedParam("fetch")); break;
		                case LIMITONLY_STATIC: select.setLimit(cursor.getFetch()); break;
		                case OFFSETLIMIT: {
		                	select.setOffset(new QBNamedParam("offset")); 
		                	select.setLimit(new QBNamedParam("limit")); 
		                	break;
		                }
		        		default:
		        			throw new IllegalStateException();
		            	}
		        	}

		            // The REC select replaces the root select as this branch's result, so the main
		            // union or caller sees the recursive output.
		            select = recSelect;
	
	            } else {
	            	// No need for recursive or level 1 limit
	            	
	                addQueryCondition(select, mainTable, docTable, indexTable);
	                
	                if(!count) {
	                	// For counts, we don't add the order by fields
	                	// Need to keep the number of fields consistent (planned by previous select statement!)
			            // Add all the separate columns for content to have homogeneous results
			            addOrderByFieldsAsColumns(select, orderBy, Integer.MAX_VALUE);
			            
		                // QK 1 for document rows pairs with QK 0 on category rows.
		                if(heavyNullKey()) {
		                	select.addLiteral(1,"QK");
		                }
	                }
	            }
	        }
        }

        // Combine with the previous select into a UNION
        if(union!=null) {
        	// The first merge wraps the previous select in a new union; later merges append to the
        	// existing union.
        	if(!(union instanceof SQLSelectUnion)) {
        		union = new SQLSelectUnion(union,true);
        	}
        	((SQLSelectUnion)union).addSelect(select);
        	return union;
        }
        return select;
    }
            
    /**
     * For a separate cursor to select on the document keys.
     * This cursor will be use by a pre-cursor in the recursive case.
     * Particularly in the case of a limit, we will only select level1 docs
     */
    protected SQLSelect _selectRootDocIDs(OrderBy[] orderBy) throws JsonException {
        // Builds SELECT DOCID with the cursor's conditions, order and limit. Its result is a set
        // of root document ids that can feed an IN condition in the recursive branch.
        SQLSelect select = new SQLSelect();
        
        QBTable mainTable = null;
        QBTable docTable = null;
        QBTable indexTable = null;
        
        if(cursor._index==null) {
        	mainTable = select.addTable(SqlUtils.getDocumentTableName(database), "D");
        	docTable = mainTable;
        } else {
        	mainTable = select.addTable(SqlUtils.getIndexTableName(database), "I");
        	indexTable = mainTable;
        	docTable = select.createTable(SqlUtils.getDocumentTableName(database), "D");
        	select.addJoin(docTable, Type.INNER, mainTable.getField("DOCID"), docTable.getField("DOCID"));
        }
        select.addField(mainTable.getField("DOCID"));
        
        // Sort joins are needed both for the ORDER BY below and for compound key conditions in
        // addQueryCondition.
        addOrderByFieldsJoins(select, mainTable, orderBy, Integer.MAX_VALUE, false);
        addQueryCondition(select, mainTable, docTable, indexTable);
        // Rank ordering replaces every other sort key. Otherwise the sort entries come first,
        // followed by the key as a tie-breaker.
        if(shouldOrderFtRank) {
        	select.addOrderBy("RK", Direction.DESCENDING);
        } else {
	        if(orderBy != null) {
	            for(int i=0; i<orderBy.length; i++) {
	                OrderBy o = orderBy[i];
	                Direction dir = o.desc ? Direction.DESCENDING : Direction.ASCENDING;
	                switch(o.kind) {
		                case FIELD_ORDERBY_SPECIAL:
		                case FIELD_ORDERBY_DOCV:
		                case FIELD_ORDERBY_IDXV:
		                case FIELD_ORDERBY_JSON:
		                	select.addOrderBy(o.sqlField, dir);
			                break;
	                	default:
	                		break;
	                }
	            }
	        }
        	Direction dir = cursor._descending ? Direction.DESCENDING : Direction.ASCENDING;
            if(indexTable!=null) {
            	// For an index, AKEY and UNID are concatenated into one tie-break expression in
            	// the cursor direction.
            	select.addOrderBy(driver.sqlConcat(new String[]{"I.AKEY","D.UNID"}), dir);
            } else {
            	select.addOrderBy("D.UNID", dir);
            }
        }
        // Unlike the CTE path, nothing is added when the driver's limit support is NONE.
        if(cursor._limit>0 || cursor._skip>0) {
            switch(cursor.supportsOffsetLimit(driver)) {
            case LIMITONLY: select.setLimit(new QBNamedParam("fetch")); break;
            case LIMITONLY_STATIC: select.setLimit(cursor.getFetch()); break;
            case OFFSETLIMIT: {
            	select.setOffset(new QBNamedParam("offset")); 
            	select.setLimit(new QBNamedParam("limit")); 
            	break;
            }
            }
        }
        return select;
    }
    
    /**
     * Generate the base SELECT statement for the documents
     * 
     * @param select the select to add the data to
     */
    protected void _sqlDocument(SQLSelect select, QBTable mainTable, QBTable docTable, QBTable indexTable, OrderBy[] orderBy, AggregateEntry[] agg, boolean recursive) throws JsonException {
        
       	// Counts the rows directly unless a recursive CTE will count by level, in which case full
       	// rows are needed for REC.
       	if(count && (cursor._hierarchical<=0 || !recursiveCTE)) {
       		// If using recursive CTE, we need to return all the object
       		 // because we will be counting by level
            select.addFormula("count(*)");
			// The recursive branch has no QT tables, since its sort values come from REC.
			if(!recursive) {
	            addOrderByFieldsJoins(select, mainTable, orderBy, Integer.MAX_VALUE, false);
			}
       	} else {
            // Select the fields
       		if(cursor._index!=null) {
	            // Index rows have a real RID, while document-table rows use 0 so the column still
	            // exists in every branch.
	            select.addField(mainTable.getField("RID"));
       		} else {
	            select.addFormula("0", "RID");
       		}
            select.addField(mainTable.getField("DOCID"));
            select.addField(mainTable.getField("STOREID"));
            select.addField(docTable.getField("UNID"));
            select.addField(docTable.getField("PSTOREID"));
            select.addField(docTable.getField("PARENT"));
            if(recursive) {
            	select.addFormula("REC.LEVEL+1","LEVEL");
            } else {
            	select.addFormula("0","LEVEL");
            }
            if(indexTable!=null) {
                select.addField(indexTable.getField("AKEY"));
            }
            if(!count) {
	            if(cursor.forDocuments() || cursor.supportsModDates()) {
		            select.addField(docTable.getField("CDATE"));
		            select.addField(docTable.getField("CUSER"));
		            select.addField(docTable.getField("MDATE"));
		            select.addField(docTable.getField("MUSER"));
		            select.addField(docTable.getField("UDATE"));
	            }
	            if(cursor.forDocuments()) {
		            select.addField(docTable.getField("REPID"));
		            select.addField(docTable.getField("SEQID"));
		            select.addField(docTable.getField("UPDID"));
		            select.addField(docTable.getField("CHANGES"));
	            }
	            // DATA_NOVALUE returns a typed null JSON. Otherwise the index row's JSON is used,
	            // unless DATA_DOCUMENT asks for the document's own JSON.
	            if((cursor._options&Cursor.DATA_NOVALUE)==0) {
	            	if(indexTable!=null && ((cursor._options&Cursor.DATA_DOCUMENT)==0)) {
	            		select.addJsonField(indexTable.getField("JSON"));
	            	} else {
	            		// Read the JSON from the document table
	                    select.addJsonField(docTable.getField("JSON"));
	            	}
	            } else {
	            	select.addFormula(NULL_AS_JSON,"JSON");
	            }
	            if(cursor.supportsRead()) {
	                QBTable usrTable = select.createTable(SqlUtils.getUserTableName(cursor.getDatabase()),"U");
	                // A LEFT OUTER join on the user table with the :user parameter keeps documents
	                // that have no read mark for that user. Without read support, READF is the
	                // literal 0.
	                QBJoin join = select.addJoin(usrTable, Type.LEFTOUTER, mainTable.getField("DOCID"), usrTable.getField("DOCID"));
	                join.setExtraCondition("U.USRNAME=:user");       
	                select.addField(usrTable.getField("READF"));
	            } else {
	                select.addLiteral(0,"READF");
	            }

	            // The aggregate joins are skipped in the recursive branch, and the QAF columns are
	            // always typed nulls on document rows, since only category rows compute them.
	            if(!recursive) {
		            addAggregateFieldsJoins(select, mainTable, agg);
	            }
	            addAggregateFieldsAsColumns(select,agg,true/*asNulls*/);
            }

            // We add all the joins to reproduce the order by
            if(!recursive) {
                addOrderByFieldsJoins(select, mainTable, orderBy, Integer.MAX_VALUE, false);
            }
       	}
    }

	/**
	 * Adds the ORDER BY for a union or root select. RK descending comes first under rank ordering;
	 * otherwise the sort entries come first. Recursive hierarchies then add BP in the cursor
	 * direction and P ascending, and other cursors add the QK, LEVEL, AKEY and UNID tie-breakers.
	 */
	private void _sqlCursorStoreStatementOrderBy(OrderBy[] orderBy, SQLSelect select) throws JsonException {

		final Direction dir = cursor._descending ? Direction.DESCENDING : Direction.ASCENDING;
		if(shouldOrderFtRank) {
	    	select.addOrderBy("RK", Direction.DESCENDING);
	    	if(recursiveCTE && cursor._hierarchical>1) {
	        	select.addOrderBy("BP", dir);
	        	select.addOrderBy("P", Direction.ASCENDING);
	        }
	    } else {
			addOrderByStatement(select, orderBy);
			if(recursiveCTE && cursor._hierarchical>1) {
	    		select.addOrderBy("BP", dir);
	    		select.addOrderBy("P", Direction.ASCENDING);
	    	} else {
	    		NullHandling nh = NullHandling.NONE;
	            if(heavyNullKey()) {
		    		// QK, which is 0 on category rows and 1 on document rows, makes category rows
		    		// come first among equal sort values.
		    		select.addOrderBy("QK");
		    	} else {
		    		if(canKeyBeNull()) {
	    				if(cursor._descending && NULL_NEED_FIRST_DESC) {
	    					nh = NullHandling.NONE;
	    				} else if(!cursor._descending && NULL_NEED_FIRST_ASC) {
	    					nh = NullHandling.NONE;
	    				}
		    		}
	            }
	    		if(cursor._descending && cursor._categoryCount>0) {
	    			// Descending categorized results put higher LEVEL first, so LEVEL 2, then 1,
	    			// then document rows at 0, for equal QF values.
	    			select.addOrderBy("LEVEL", Direction.DESCENDING, nh);
	    		} 
	    		if(cursor._index!=null) {
	    			select.addOrderBy("AKEY", dir, nh);
	    		}
	    		select.addOrderBy("UNID", dir, nh);
	        }
	    }
	}
    
    /**
     * Appends every filter, in fixed order: row ownership, full text, id, unid, key, partial key,
     * tags, parent, key range, raw query SQL and reader security. The compound-key branches read
     * the field this.orderBy, not a parameter.
     */
    private void addQueryCondition(SQLSelect select, QBTable mainTable, QBTable dTable, QBTable iTable) throws JsonException {
    	
    	addRowStaticSelection(select, mainTable,false/*responses*/);
        
        // Add full text if active
        if(StringUtil.isNotEmpty(cursor._ftSearch)) {
            // The full-text table F is inner-joined, so only matching documents remain; when
            // ranking, the rank is selected as RK.
            QBTable ftTable = select.createTable(SqlUtils.getFtSearchTableName(cursor.getDatabase()),"F");
            if(shouldOrderFtRank) {
                if(isInlineFTQuery(dbType)) {
                    select.addFtRank(ftTable.getField("DATA"), cursor._ftSearch, "RK");
                } else{
                    select.addFtRank(ftTable.getField("DATA"), new QBNamedParam("ftsearch"), "RK");
                }
            }
            // Get complicated with the ROWID of SQLITE
            if(dbType == DbType.SQLITE) {
                select.addJoin(ftTable, Type.INNER, mainTable.getField("DOCID"), ftTable.getField("ROWID"));
            } else {
                select.addJoin(ftTable, Type.INNER, mainTable.getField("DOCID"), ftTable.getField("DOCID"));
            }
            // DB2 embeds the search text in the SQL; other databases bind :ftsearch.
            if(isInlineFTQuery(dbType)) {
                select.addCond(new QBCond.FtSearch(ftTable.getField("DATA"),cursor._ftSearch));
            } else{
                select.addCond(new QBCond.FtSearch(ftTable.getField("DATA"),new QBNamedParam("ftsearch")));
            }
        }
        if(cursor._id>0) {
            select.addCond(new QBCond.Eq(mainTable.getField("DOCID"), new QBNamedParam("docid")));
        }
        if(StringUtil.isNotEmpty(cursor._unid)) {
            select.addCond(new QBCond.Eq(dTable.getField("UNID"), new QBNamedParam("unid")));
        }
        if(cursor._key != null) {
            // The key applies to both the doc unid and the index key
            if(iTable!=null) {
                select.addCond(new QBCond.Eq(iTable.getField("AKEY"), new QBNamedParam("key")));
            } else if(orderBy!=null) {
            	// A compound key adds one equality per part, up to the number of sort entries. For
            	// example, key [a,b,c] with two sort entries gives sqlField0 = :key AND sqlField1
            	// = :key1, and the third part is ignored.
            	int l = arrayLength(cursor._key);
            	int count = Math.min(l, orderBy.length);
            	for(int i=0; i<count; i++) {
            		String sqlField = orderBy[i].sqlField;
                    select.addCond(new QBCond.Eq(new QBField(null,sqlField), new QBNamedParam(arrayParam("key",i))));
                }
            } else {
                select.addCond(new QBCond.Eq(dTable.getField("UNID"), new QBNamedParam("key")));
            }
        }
        if(cursor._partialKey != null) {
            // The key applies to both the doc unid and the index key
            if(iTable!=null) {
                select.addCond(new QBCond.Like(iTable.getField("AKEY"), new QBNamedParam("partialkey")));
            } else if(orderBy!=null) {
            	// Leading parts must match exactly and the last part uses LIKE. For example,
            	// ["x","ab"] gives sqlField0 = :partialkey AND sqlField1 LIKE :partialkey1.
            	int l = arrayLength(cursor._partialKey);
            	int count = Math.min(l, orderBy.length);
            	for(int i=0; i<count; i++) {
            		String sqlField = orderBy[i].sqlField;
            		if(i==count-1) {
                        select.addCond(new QBCond.Like(new QBField(null,sqlField), new QBNamedParam(arrayParam("partialkey",i))));
            		} else {
                        select.addCond(new QBCond.Eq(new QBField(null,sqlField), new QBNamedParam(arrayParam("partialkey",i))));
            		}
                }
            } else {
                select.addCond(new QBCond.Like(dTable.getField("UNID"), new QBNamedParam("partialkey")));
            }
        }
        if(StringArray.isNotEmpty(cursor._tags)) {
        	String[] tags = cursor._tags;
        	// Several tags each become a correlated EXISTS on the tags table with the tag inlined
        	// as a value, combined with OR when TAGS_OR is set and with AND otherwise. A single
        	// tag uses an inner join and the :tag parameter.
        	if(tags.length!=1) {
        		QBCond cond = (cursor._options&Cursor.TAGS_OR)!=0 ? new QBCond.Or() : new QBCond.And();
        		for(int i=0; i<tags.length; i++) {
        			SQLSelect tagSelect = new SQLSelect(SqlUtils.getTagsTableName(cursor.getDatabase()), "T");
        			QBField qf = tagSelect.getTable().getField("TAG");
        			tagSelect.addCond(new QBCond.Eq(qf, tags[i]));
        			tagSelect.addCond(new QBCond.Eq(tagSelect.getTable().getField("DOCID"),  select.getTable().getField("DOCID")));
        			((QBCond.CondList)cond).addCond(new QBCond.Exists(tagSelect));
        		}
        		select.addCond(cond);
        	} else {
	            QBTable tagsTable = select.createTable(SqlUtils.getTagsTableName(cursor.getDatabase()),"T");
	            select.addJoin(tagsTable, Type.INNER, mainTable.getField("DOCID"), tagsTable.getField("DOCID"));
	            select.addCond(new QBCond.Eq(tagsTable.getField("TAG"), new QBNamedParam("tag")));
        	}
        }
        if(cursor._parentId != null) {
            // The parentId for a document applies to PSTOREID
        	if(cursor._parentId.equals("*")) {
        		// Do nothing, accept all the docs
        	} else {
                select.addCond(new QBCond.Eq(dTable.getField("PSTOREID"), new QBNamedParam("pstoreid")));
                select.addCond(new QBCond.Eq(dTable.getField("PARENT"), new QBNamedParam("parent")));
        	}
        } else {
        	// With no parent filter, hierarchical or RANGE_ROOT uncategorized cursors start only
        	// from root documents, which have a null PSTOREID.
        	if(cursor._hierarchical>0 || (cursor._categoryCount==0 && (cursor._options&Cursor.RANGE_ROOT)!=0)) {
	            select.addCond(new QBCond.IsNull(dTable.getField("PSTOREID"))); // Only get the level 1
        	}
        }
        if(cursor._startKey != null) {
            // Start key applies to both the doc unid and the index key
            if(cursor._excludeStart) {
                if(iTable!=null) {
                    select.addCond(new QBCond.Gt(iTable.getField("AKEY"), new QBNamedParam("startkey")));
                } else if(orderBy!=null) {
                	// An exclusive compound start uses >= on every part but the last and > on the
                	// last. For example, [5,"b"] gives sqlField0 >= :startkey AND sqlField1 >
                	// :startkey1.
                	int l = arrayLength(cursor._startKey);
                	int count = Math.min(l, orderBy.length);
                	for(int i=0; i<count; i++) {
                		String sqlField = orderBy[i].sqlField;
                		if(i==count-1) {
                            select.addCond(new QBCond.Gt(new QBField(null,sqlField), new QBNamedParam(arrayParam("startkey",i))));
                		} else {
                            select.addCond(new QBCond.Ge(new QBField(null,sqlField), new QBNamedParam(arrayParam("startkey",i))));
                		}
                    }
                } else {
                    select.addCond(new QBCond.Gt(dTable.getField("UNID"), new QBNamedParam("startkey")));
                }
            } else {
                if(iTable!=null) {
                    select.addCond(new QBCond.Ge(iTable.getField("AKEY"), new QBNamedParam("startkey")));
                } else if(orderBy!=null) {
                	// An inclusive compound start uses >= on each part, limited by the number of
                	// sort entries.
                	int l = arrayLength(cursor._startKey);
                	int count = Math.min(l, orderBy.length);
                	for(int i=0; i<count; i++) {
                		String sqlField = orderBy[i].sqlField;
                        select.addCond(new QBCond.Ge(new QBField(null,sqlField), new QBNamedParam(arrayParam("startkey",i))));
                    }
                } else {
                    select.addCond(new QBCond.Ge(dTable.getField("UNID"), new QBNamedParam("startkey")));
                }
            }
        }
        if(cursor._endKey != null) {
            // End key applies to both the doc unid and the index key
            if(cursor._excludeEnd) {
                if(iTable!=null) {
                    select.addCond(new QBCond.Lt(iTable.getField("AKEY"), new QBNamedParam("endkey")));
                } else if(orderBy!=null) {
                	// An exclusive compound end mirrors the start: <= on the leading parts and <
                	// on the last. For example, [9,"m"] gives sqlField0 <= :endkey AND sqlField1 <
                	// :endkey1.
                	int l = arrayLength(cursor._endKey);
                	int count = Math.min(l, orderBy.length);
                	for(int i=0; i<count; i++) {
               		   String sqlField = orderBy[i].sqlField;
               			if(i==count-1) {
                               select.addCond(new QBCond.Lt(new QBField(null,sqlField), new QBNamedParam(arrayParam("endkey",i))));
                        } else {
                               select.addCond(new QBCond.Le(new QBField(null,sqlField), new QBNamedParam(arrayParam("endkey",i))));
                        }
                    }
                } else {
                    select.addCond(new QBCond.Lt(dTable.getField("UNID"), new QBNamedParam("endkey")));
                }
            } else {
                if(iTable!=null) {
                    select.addCond(new QBCond.Le(iTable.getField("AKEY"), new QBNamedParam("endkey")));
                } else if(orderBy!=null) {
                	// An inclusive compound end uses <= on each part, limited by the number of
                	// sort entries.
                	int l = arrayLength(cursor._endKey);
                	int count = Math.min(l, orderBy.length);
                	for(int i=0; i<count; i++) {
                		String sqlField = orderBy[i].sqlField;
                        select.addCond(new QBCond.Le(new QBField(null,sqlField), new QBNamedParam(arrayParam("endkey",i))));
                    }
                } else {
                    select.addCond(new QBCond.Le(dTable.getField("UNID"), new QBNamedParam("endkey")));
                }
            }
        }
        // The raw SQL condition from the query object is added unless QUERY_NOSQL is set; an empty
        // string adds nothing.
        if((cursor._options&Cursor.QUERY_NOSQL)==0) {
            if(queryObject!=null) {
                String sql = queryObject.getSql();
                if(StringUtil.isNotEmpty(sql)) {
                    select.addCond(new QBCond.Raw(sql));
                }
            }
        }
        // Apply the security checks
    	if(database.hasDocumentReaderSecurity()) {
	        // Add the SELECT statement to check the security
			QBCond secCond = _SqlSecurity.sqlAccessCondition(database,store!=null?store.getId():null,dTable);
			select.addCond(secCond);
		}
    }
    
    /**
     * Add the static conditions on the row to just get the rows that are ours
     */
    private void addRowStaticSelection(SQLSelect select, QBTable mainTable, boolean responses) throws JsonException {
    	// Restricts rows to this store or index and to the database instance. Hierarchy sources
    	// replace the single store only for the response branch, or when the parent id is
    	// "__respcursor__".
    	if(cursor._index==null) {
	    	String[] hIndexes = (responses || StringUtil.equals(cursor._parentId,"__respcursor__")) ? cursor._hierarchySources : null;
	    	if(hIndexes==null || hIndexes.length==0) {
	        	if(store!=null) {
	    	        // This will be used by the security query at least
	        		select.addCond(new QBCond.Eq(mainTable.getField("STOREID"), store.getId()));
	            }
	    	} else {
	    		QBCond.Or or = new QBCond.Or();
	    		for(int i=0;i<hIndexes.length;i++) {
	    			or.addCond(new QBCond.Eq(mainTable.getField("STOREID"), hIndexes[i]));
	    		}
	    		select.addCond(or);
	    	}
        } else {
	    	String[] hIndexes = (responses || StringUtil.equals(cursor._parentId,"__respcursor__")) ? cursor._hierarchySources : null;
	    	if(hIndexes==null || hIndexes.length==0) {        	
	            select.addCond(new QBCond.Eq(mainTable.getField("STOREID"), store.getId()));
	            select.addCond(new QBCond.Eq(mainTable.getField("IDXID"), cursor.getIndex().getId()));
	    	} else {
	    		// Support a list of index:store entries
	    		QBCond.Or or = new QBCond.Or();
	    		for(int i=0;i<hIndexes.length;i++) {
	    			// Each index source is "index" or "index:store". For example, "ix:st" matches
	    			// IDXID 'ix' with STOREID 'st', while "ix" alone falls back to the cursor's
	    			// store id.
	    			String[] idx = StringUtil.splitString(hIndexes[i],':');
	    			String storeId = idx.length>1 ? idx[1] : store.getId();
	    			QBCond.And and = new QBCond.And(new QBCond[]{
		    			new QBCond.Eq(mainTable.getField("STOREID"), storeId),
		    			new QBCond.Eq(mainTable.getField("IDXID"), idx[0])
	    			});
	    			or.addCond(and);
	    		}
	    		select.addCond(or);
	    	}
        }
        // The instance filter is added on every path, after the store and index conditions.
        select.addCond(new QBCond.Eq(mainTable.getField("INSTID"), database.getInstanceId()));
    }
    

    protected OrderBy[] parseOrderBy() throws JsonException {
        String[] orderBy = cursor._orderBy;
        // Each entry is a field name optionally followed by a direction word. Categories force
        // nulls first; otherwise NULLS_NATURAL and then NULLS_LAST are checked, with nulls first
        // as the default.
        if(orderBy != null && orderBy.length > 0) {
            OrderBy[] res = new OrderBy[orderBy.length];
            for(int i=0; i<orderBy.length; i++) {
                String s = orderBy[i].trim();
                OrderBy o = res[i] = new OrderBy();
                
                if(cursor._categoryCount>0) {
                	o.nullHandling = NullHandling.FIRST;
                } else {
                	int opt = cursor._options;
                	if((opt&Cursor.NULLS_NATURAL)!=0) {
                		o.nullHandling = NullHandling.NONE;
                	} else if((opt&Cursor.NULLS_LAST)!=0) {
                		o.nullHandling = NullHandling.LAST;
                	} else {
                		o.nullHandling = NullHandling.FIRST;
                	}
                }
                
                // Check the direction trailer
                int pos = s.lastIndexOf(' ');
                if(pos>=0) {
                    String dir = s.substring(pos).trim();
                    if(dir.equalsIgnoreCase("a") || dir.equalsIgnoreCase("asc")) {
                        o.desc = false;
                        s = s.substring(0,pos);
                    } else if(dir.equalsIgnoreCase("d") || dir.equalsIgnoreCase("desc")) {
                        o.desc = true;
                        s = s.substring(0,pos);
                    } else {
                        throw new JsonException(null,"Invalid sort direction {0} in {1}. Should be A, ASC, D or DESC",dir,s);
                    }
                } else {
                	// The direction is defined in the cursor
                    o.desc = cursor._descending;
                }
                
                s = s.trim();
                // An @field is looked up in the store, or in the database without a store, and
                // then in the index as IDXV. Its column in QT<i> is chosen by type: 0 FTXT, 1
                // FNUM, 2 FBOL, 3 FDAT.
                if(s.startsWith("@")) {
                    o.name = s.substring("@".length());
                    o.kind = FIELD_ORDERBY_DOCV;
                    o.field = store!=null ? store._store.getQueryField(o.name) : database._database.getQueryField(o.name); 
                    if(o.field==null) {
                    	// Check if the field is defined in the view
                        if(cursor._index!=null) {
	                        o.field=cursor._index._index.getQueryField(o.name);
	                        o.kind = FIELD_ORDERBY_IDXV;
                        }
                    }
                    if(o.field==null) {
                        throw new JsonException(null,"Cannot find field {0} in the definition of {1}",o.name,getSource());
                    }
                    o.type = o.field.getType();
                    switch(o.type) {
                    case 0: o.sqlField = "QT"+i+".FTXT"; break;
                    case 1: o.sqlField = "QT"+i+".FNUM"; break;
                    case 2: o.sqlField = "QT"+i+".FBOL"; break;
                    case 3: o.sqlField = "QT"+i+".FDAT"; break;
                    }
                } else if(s.startsWith("_")) {
                	// Built-in columns are matched without regard to case. Date columns are typed
                	// 1 so their placeholders use NULL_AS_NUMBER; _key falls back to D.UNID
                	// without an index.
                	o.kind = FIELD_ORDERBY_SPECIAL;
                    o.name = s.substring("_".length());
                    if(s.equalsIgnoreCase("_unid")) {
                		o.sqlField = "D.UNID";
                    } else if(s.equalsIgnoreCase("_id")) {
                        if(cursor._index!=null) {
                    		o.sqlField = "I.RID";
                        } else {
                    		o.sqlField = "D.DOCID";
                        }
                    } else if(s.equalsIgnoreCase("_key")) {
                        if(cursor._index!=null) {
                    		o.sqlField = "I.AKEY";
                        } else {
                        	// Map to the UNID when we don't have any key
                    		o.sqlField = "D.UNID";
                        }
                    } else if(s.equalsIgnoreCase("_cdate")) {
                    	o.sqlField = "D.CDATE";
                    	o.type = 1;
                    } else if(s.equalsIgnoreCase("_cuser")) {
                    	o.sqlField = "D.CUSER";
                    } else if(s.equalsIgnoreCase("_mdate")) {
                    	o.sqlField = "D.MDATE";
                    	o.type = 1;
                    } else if(s.equalsIgnoreCase("_muser")) {
                    	o.sqlField = "D.MUSER";
                    } else if(s.equalsIgnoreCase("_udate")) {
                    	o.sqlField = "D.UDATE";
                    	o.type = 1;
                    } else if(s.equalsIgnoreCase("_ftRank")) {
                    	o.kind = FIELD_ORDERBY_FTRANK;
                    	o.sqlField = "RK";
                    	o.type = 1;
                    } else {
                        throw new JsonException(null,"Sorting using the special field {0} is not supported",o.name);
                    }

                } else {
                	o.kind = FIELD_ORDERBY_JSON;
                    o.name = s;
                    o.type = 0;
                    
	                // Could be a:
	                // journal.true.day::number
	                // journal.true.day::string
	                // journal.true.day::boolean
	                // journal.true.day::date
                    int pos2 = s.lastIndexOf(':');
                    // The name ends before the "::" suffix: in "a.b::number" the last ':' is at 4,
                    // so the name becomes substring(0,3), "a.b", with type 1. An unknown suffix
                    // keeps the whole text as a string path.
                    if(pos2>=0) {
	                    if(s.endsWith("::number")) {
		                	o.type = 1;
		                	o.name = s.substring(0,pos2-1);
	                    } else if(s.endsWith("::boolean")) {
	                    	o.type = 2;
		                	o.name = s.substring(0,pos2-1);
	                    } else if(s.endsWith("::string")) {
	                    	o.type = 0;
		                	o.name = s.substring(0,pos2-1);
	                    } else if(s.endsWith("::date")) {
	                    	o.type = 3;
		                	o.name = s.substring(0,pos2-1);
	                    } 
                    }
                    // The index JSON is qualified as I.JSON, while the document JSON stays
                    // unqualified.
                    String jsonField = cursor._index!=null ? "I.JSON" : "JSON";
                    o.sqlField = driver.extractJsonValue(jsonField, JsonPathFactory.get(o.name),o.type);
                }
                
            }
            return res;
        }
        // Without an explicit sort, categorized index cursors sort on the index keys in cursor
        // direction, named _key[0], _key[1] and so on.
        if(cursor._index!=null && cursor._categoryCount>0) {
            List<_Field> keys = cursor._index._index.getKeys();
            OrderBy[] res = new OrderBy[keys.size()];
            for(int i=0; i<res.length; i++) {
                OrderBy o = res[i] = new OrderBy();
                o.name = "_key"+"["+i+"]";
                o.kind = FIELD_ORDERBY_IDXV;
                o.desc = cursor._descending;
                o.field = keys.get(i);
                if(cursor._categoryCount>0) {
                	o.nullHandling = NullHandling.FIRST;
                } else {
                	int opt = cursor._options;
                	if((opt&Cursor.NULLS_NATURAL)!=0) {
                		o.nullHandling = NullHandling.NONE;
                	} else if((opt&Cursor.NULLS_LAST)!=0) {
                		o.nullHandling = NullHandling.LAST;
                	} else {
                		o.nullHandling = NullHandling.FIRST;
                	}
                }
                
                if(o.field!=null) {
	                o.type = o.field.getType();
	                switch(o.type) {
	                case 0: o.sqlField = "QT"+i+".FTXT"; break;
	                case 1: o.sqlField = "QT"+i+".FNUM"; break;
	                case 2: o.sqlField = "QT"+i+".FBOL"; break;
	                case 3: o.sqlField = "QT"+i+".FDAT"; break;
	                }
                }
            }
            return res;
        }
        // Null means there are no sort entries; callers test for null before looping.
        return null;
    }

    /**
     * LEFT OUTER joins keep documents that lack the field, and their sort value is then null. The
     * alias QT<i> matches the sqlField chosen in parseOrderBy, and max is inclusive. The field
     * name is inlined into the join condition.
     */
    protected void addOrderByFieldsJoins(SQLSelect select, QBTable mainTable, OrderBy[] orderBy, int max, boolean multipleOnly) throws JsonException {
    	
        // Add the joins for the document/index value order by fields
        if(orderBy!=null) {
            for(int i=0; i<orderBy.length && i<=max; i++) {
                OrderBy o = orderBy[i];
                if(o.field!=null && (!multipleOnly||o.field.isMultiple())) {
	                switch(o.kind) {
	                case FIELD_ORDERBY_DOCV:
	                    QBTable queryTable = select.createTable(SqlUtils.getDocumentValueTableName(cursor.getDatabase()),"QT"+i);
	                    QBJoin join = select.addJoin(queryTable, Type.LEFTOUTER, mainTable.getField("DOCID"), queryTable.getField("DOCID"));
	                    join.setExtraCondition(queryTable.getAlias()+".FIELD='"+o.name+"'");
	                    break;
	                case FIELD_ORDERBY_IDXV:
	                    QBTable queryTable2 = select.createTable(SqlUtils.getIndexValueTableName(cursor.getDatabase()),"QT"+i);
	                    QBJoin join2 = select.addJoin(queryTable2, Type.LEFTOUTER, mainTable.getField("RID"), queryTable2.getField("RID"));
	                    join2.setExtraCondition(queryTable2.getAlias()+".FIELD='"+o.name+"'");
	                    break;
					default:
						break;
	                }
                }
            }
        }
    }

    protected void addOrderByFieldsAsColumns(SQLSelect select, OrderBy[] orderBy, int max) throws JsonException {
        // Add the document order by field(s) values
    	// --> Create the QF (Query Field) for the ORDER BY using the various JOINS with the JSON table
    	// Also copy the default sort value for the NULLS when not available (different in different database)
    	// --> Create the QN (Query NULL) to force the NULL order on the sort field when necessary
    	
        if(orderBy!=null) {
            for(int i=0; i<orderBy.length; i++) {
                OrderBy o = orderBy[i];
                // Entries up to max expose their real expression; entries beyond it get a typed
                // NULL chosen by o.type, so every branch has the same QF columns.
                if(i<=max) {
	                switch(o.kind) {
	                case FIELD_ORDERBY_SPECIAL:
	                case FIELD_ORDERBY_DOCV:
	                case FIELD_ORDERBY_IDXV:
	                case FIELD_ORDERBY_JSON:
	                	select.addFormula(o.sqlField + " AS "+"QF"+i);
		                break;
					default:
						break;
	                }
                } else {
	                switch(o.type) {
	                case 0: 
	            		select.addFormula(NULL_AS_STRING + " AS "+"QF"+i);
	                	break;
	                	
	                case 1:
	            		select.addFormula(NULL_AS_NUMBER + " AS "+"QF"+i);
	                	break;
	                	
	                case 2:
	            		select.addFormula(NULL_AS_BOOLEAN + " AS "+"QF"+i);
	                	break;
	                	
	                case 3:
	            		select.addFormula(NULL_AS_TIMESTAMP + " AS "+"QF"+i);
	                	break;
	                	
					default:
						break;
	                }
                }
            }
            
        	// Add a fields to identify the nullable fields as a solution to undefined NULLS FIRST/LAST (default)
            for(int i=0; i<orderBy.length; i++) {
        		OrderBy o = orderBy[i];
        		if(o.kind!=FIELD_ORDERBY_FTRANK && o.nullsHeavy()) {
        			if(i<=max && o.nullHandling!=NullHandling.NONE) {
	        	   		if(dbType==DbType.DB2||dbType==DbType.SQLSERVER || dbType==DbType.SQLITE || dbType==DbType.MYSQL || dbType==DbType.MARIADB) {
			        		select.addFormula("case when "+o.sqlField+" is null then 0 else 1 end AS "+"QN"+i);
			        	 } else {
							select.addLiteral((i<=max) ? 1 : 0, "QN"+i);
			        	 }
        			} else {
						select.addLiteral((i<=max) ? 1 : 0, "QN"+i);
        			}
        		}
        	}
        }
    }

    /**
     * Each entry contributes QN<i> then QF<i>, so sort priority follows the declared entry order.
     * Nulls-first sorts QN ascending, which puts the 0 (null) rows first, while nulls-last sorts
     * it descending.
     */
    protected void addOrderByStatement(SQLSelect select, OrderBy[] orderBy) throws JsonException {
        if(orderBy!=null) {
            for(int i=0; i<orderBy.length; i++) {
                OrderBy o = orderBy[i];
                Direction dir = o.desc ? Direction.DESCENDING : Direction.ASCENDING;
                
                // Either sort on the QNX extra field, or use an explicit NULLS clause when the database needs it
                NullHandling nh = NullHandling.NONE;
                if(o.nullsHeavy()) {
                    select.addOrderBy("QN"+i, o.nullHandling==NullHandling.LAST ? Direction.DESCENDING : Direction.ASCENDING);
                } else if(o.nullsStatement()) {
                	nh = o.nullHandling;
                }                
                switch(o.kind) {
	                case FIELD_ORDERBY_SPECIAL:
	                	select.addOrderBy("QF"+i, dir, nh);
		                break;
	                case FIELD_ORDERBY_DOCV:
	                case FIELD_ORDERBY_IDXV:
	                	select.addOrderBy("QF"+i, dir, nh);
		                break;
		            case FIELD_ORDERBY_JSON:
                    	select.addOrderBy("QF"+i, dir, nh);
                		break;
					default:
						break;
               }
            }
        }
    }
    
    protected AggregateEntry[] parseAggregate() throws JsonException {
    	SqlAggregator sqlAgg = cursor._aggObject;
    	if(sqlAgg!=null) {
    		Map<String,Integer> fieldPositions = new HashMap<>();
    		Aggregate[] a = sqlAgg.getAggregates();
    		AggregateEntry[] res = new AggregateEntry[a.length];
    		for(int i=0; i<a.length; i++) {
    			AggregateEntry e = res[i] = new AggregateEntry();
    			e.agg = a[i];
                String fn = e.agg.getPath().trim();
                if(fn.startsWith("@")) {
                	// Aggregation operators on the same field share the same join. For example sum(songs),avg(songs)
                	// use the same QA table alias, at the position of the first occurrence
                	
                    e.name = fn.substring("@".length());
                    e.kind = FIELD_AGG_DOCV;
                    // Repeated operators on one field reuse the first position. For example,
                    // sum(@songs) at 0 and avg(@songs) at 1 both get fieldIndex 0 and so share the
                    // QA0 join.
                    Integer pos = fieldPositions.get(e.name);
                    if(pos!=null) {
                    	e.fieldIndex = pos;
                    } else {
                    	e.fieldIndex = i;
                    	fieldPositions.put(e.name,i);
                    }
                	
                    _Field f = store!=null ? store._store.getQueryField(e.name) : database._database.getQueryField(e.name); 
                    if(f==null && cursor._index!=null) {
                    	f = cursor._index._index.getQueryField(e.name);
                        e.kind = FIELD_AGG_IDXV;
                    }
	                e.field = f;
                    if(f==null) {
                        throw new JsonException(null,"Cannot find field {0} in the definition of {1}",fn,getSource());
                    }
                    // Only count may target a non-numeric field; the other operators require type
                    // 1.
                    if(f.getType()!=1 && e.agg.getOp()!=SqlAggregator.OP_COUNT) {
                        throw new JsonException(null,"Cannot aggregate a field that is not numerical {0}",f);
                    }
                } else if(fn.equals("$")) {
                        e.name = fn;
                        e.kind = FIELD_AGG_ALL;
                } else {
                    // Must be a JSON path, like:
                    // journal.true.day
                	e.name = fn;
                	e.kind = FIELD_AGG_JSON;
                    String jsonField = cursor._index!=null ? "I.JSON" : "JSON";
                    	if(e.agg.getOp()==SqlAggregator.OP_COUNT) {
                            e.sqlField = driver.extractJsonValue(jsonField, JsonPathFactory.get(e.name), -1);
                    	} else {
                            e.sqlField = driver.extractJsonValue(jsonField, JsonPathFactory.get(e.name), 1);
                    	}
                }
            }
    		return res;
    	}
    	return null;
    }
    
    protected void addAggregateFieldsJoins(SQLSelect select, QBTable mainTable, AggregateEntry[] agg) throws JsonException {
    	if(agg!=null) {
	    	for(int i=0; i<agg.length; i++) {
	    		AggregateEntry e = agg[i];
	    		// Only the first occurrence of a field creates its QA join, so later entries
	    		// sharing that fieldIndex add no duplicate alias.
	    		if(e.fieldIndex==i) {
		    		switch(e.kind) {
	            	case FIELD_AGG_DOCV: {
	                    QBTable queryTable = select.createTable(SqlUtils.getDocumentValueTableName(cursor.getDatabase()),"QA"+e.fieldIndex);
	                    QBJoin join = select.addJoin(queryTable, Type.LEFTOUTER, mainTable.getField("DOCID"), queryTable.getField("DOCID"));
	                    join.setExtraCondition(queryTable.getAlias()+".FIELD='"+e.name+"'");
		    			break;
	    			}
	            	case FIELD_AGG_IDXV: {
	                    QBTable queryTable = select.createTable(SqlUtils.getIndexValueTableName(cursor.getDatabase()),"QA"+e.fieldIndex);
	                    QBJoin join = select.addJoin(queryTable, Type.LEFTOUTER, mainTable.getField("RID"), queryTable.getField("RID"));
	                    join.setExtraCondition(queryTable.getAlias()+".FIELD='"+e.name+"'");
	                    break;
	    			}
	    			default: break;
		    		}
	    		}
	    	}
    	}    	
    }
    
    /**
     * On document rows (asNulls) every QAF<i> is a numeric typed null. Category rows compute the
     * real aggregate over their group.
     */
    protected void addAggregateFieldsAsColumns(SQLSelect select, AggregateEntry[] agg, boolean asNulls) throws JsonException {
    	if(agg!=null) {
	    	for(int i=0; i<agg.length; i++) {
	    		if(asNulls) {
	    			select.addFormula(NULL_AS_NUMBER+" AS QAF"+i);
	    		} else {
	    		
		    		AggregateEntry e = agg[i];
		    		switch(e.kind) {
	            	case FIELD_AGG_ALL: {
	            		if(e.agg.getOp()!=SqlAggregator.OP_COUNT) {
	                        // "$" has no column to apply an operator to, so only count is allowed.
	                        throw new JsonDBException(null,"'$' should only be used with operator $count");
	            		}
			    		select.addFormula("COUNT(*) AS "+"QAF"+i);
		    			break;
	    			}
	            	case FIELD_AGG_DOCV:
	            	case FIELD_AGG_IDXV: {
	            		String op = getRelationalOp(e.agg.getOp());
	            		String colName = null;
	            		// The value column is chosen by field type, matching the QT column choice
	            		// in parseOrderBy.
	            		switch(e.field.getType()) {
	            		case 0: colName = "FTXT"; break;
	            		case 1: colName = "FNUM"; break;
	            		case 2: colName = "FBOL"; break;
	            		case 3: colName = "FDAT"; break;
	            		}
			    		select.addFormula(op+"(QA"+e.fieldIndex+'.'+colName+") AS QAF"+i);
		    			break;
	    			}
	            	case FIELD_AGG_JSON: {
	            		String op = getRelationalOp(e.agg.getOp());
			    		select.addFormula(op+"("+e.sqlField+") AS QAF"+i);
		    			break;
	    			}
		    		}
	    		}
	    	}
    	}    	
    }
    
    private String getRelationalOp(int op) throws JsonException {
		switch(op) {
		case SqlAggregator.OP_COUNT: return "COUNT";
		case SqlAggregator.OP_SUM: return "SUM";
		case SqlAggregator.OP_AVG: return "AVG";
		case SqlAggregator.OP_MIN: return "MIN";
		case SqlAggregator.OP_MAX: return "MAX";
	    default:
	        // Any operator code outside the five known ones is rejected as an internal error.
	        throw new JsonDBException(null,"Internal error: Invalid aggregation operator {0}",op);
		}
    }
}
