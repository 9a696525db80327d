package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.jsonpath.JsonPathFactory;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.meta._Field;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.jsonstore.sql.query.SqlAggregator;
import com.pelmerio.jsonstore.sql.query.SqlQuery;
import com.pelmerio.rdbc.SqlStatement;
import com.pelmerio.rdbc.utils.SqlSelect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class _SqlCursor {
	public static final String VALUEEND_SEP = " ";

	public static boolean PRINT_SQL = false;

	static final boolean SUPPORTS_FTRANK = true;

	private CursorImpl cursor;
	private boolean count;
	private boolean directCount;
	private boolean recursiveCTE;
	private boolean shouldOrderFtRank;
	private DatabaseImpl database;
	private StoreImpl store; // Main store being queried, if any
	private OrderBy[] orderBy;
	private AggregateEntry[] agg;

	protected static final int FIELD_ORDERBY_SPECIAL = 0; // _XYZ
	protected static final int FIELD_ORDERBY_FTRANK = 1; // _ftRank
	protected static final int FIELD_ORDERBY_DOCV = 2; // DOCV value
	protected static final int FIELD_ORDERBY_IDXV = 3; // IDXV value
	protected static final int FIELD_ORDERBY_JSON = 4; // json:field

	protected static final int FIELD_AGG_ALL = 0; // $
	protected static final int FIELD_AGG_DOCV = 1; // DOCV value
	protected static final int FIELD_AGG_IDXV = 2; // IDXV value
	protected static final int FIELD_AGG_JSON = 3; // json:field
	
	public static String sqlCursorStoreSql(CursorImpl cursor, boolean countOnly) throws JsonException {
		_SqlCursor sqlCursor = new _SqlCursor(cursor,countOnly);
		String sql = sqlCursor._sqlCursorStoreSql();
		if(PRINT_SQL) {
			Platform.log("Cursor SQL:\n{0}", sql);
		}
		return sql;
	}

	public static SqlStatement sqlCursorStoreStatement(CursorImpl cursor, boolean countOnly) throws JsonException {
		return cursor.getSession().getConnection().prepareStatement(sqlCursorStoreSql(cursor,countOnly), 0);
	}

	public static int arrayLength(Object o) {
		if(o instanceof Object[]) {
			return ((Object[])o).length;
		}
		if(o instanceof List) {
			return ((List)o).size();
		}
		return 1;
	}
	public static Object arrayValue(Object o, int index) {
		if(o instanceof Object[]) {
			return ((Object[])o)[index];
		}
		if(o instanceof List) {
			return ((List)o).get(index);
		}
		return o;
	}
	public static String arrayParam(String name, int suffix) {
		return ((suffix>0)?(name+suffix):name);
	}

	
	_SqlCursor(CursorImpl cursor, boolean countOnly) throws JsonException {
		this.cursor = cursor;
		this.recursiveCTE = cursor.supportsRecursiveCTE();
		this.count = countOnly;
		
		// If it's countOnly, and this is not a hierarchical request, then we can bypass the main SQL request
		// However count() is not direct with hierarchical in order to filter the root doc.
		this.directCount = countOnly && (cursor._categoryCount==0) && ((cursor._hierarchical<=0) || !recursiveCTE);
		this.database = cursor._database;
		this.store = cursor._store;
	}
	
	public String getSource() {
		if(cursor._store!=null) {
			if(cursor._index!=null) {
				return cursor._index.toString();
			}
			return cursor._store.toString();
		}
		return cursor._database.toString();
	}
	
	public CursorImpl.SelectLimit getMainSelectLimit() throws JsonException {
		CursorImpl.SelectLimit limit = cursor.supportsOffsetLimit();
		// Limits are only pushed into the outer statement for row queries with a positive limit or
		// skip; a count never gets LIMIT/OFFSET, as that would cut the single count row.
		if(!count && (limit!=CursorImpl.SelectLimit.NONE) && ((cursor._limit>0)||(cursor._skip>0))) {
			// With _hierarchical of 0 or 1 no descendants are added, so the outer LIMIT pages
			// exactly over the rows returned.
			if(cursor._hierarchical<=1) {
				// No hierarchy, so the limit can be on the main query
				return limit;
			} else {
				// Without a recursive CTE and with option 0x8000 on an uncategorized cursor, the
				// hierarchy is expanded by later selects, so paging the root rows here is still
				// correct.
				if( !recursiveCTE && (cursor._options&0x8000)!=0 && cursor._categoryCount==0 ) {
					return limit;
				}
			}
		}
		return CursorImpl.SelectLimit.NONE;
	}

	/**
	 * Checks if the null keys must be sorted using an extra key column.
	 * @return true if the null handling is heavy
	 */
	public boolean heavyNullKey() throws JsonException {
		// Only categorized cursors can have a null last key; uncategorized cursors never need the
		// QK column.
		if(canKeyBeNull()) {
			// Option 0x40000 asks for nulls last; SQLite sorts nulls first in ascending order, so
			// ascending with nulls last needs the extra key column, and the reverse holds for
			// descending with nulls first.
			if((cursor._options&0x40000)!=0) {
				// Going up? -> heavy
				if(!cursor._descending) {
					return true;
				}
			} else {
				// null first
				// Going down? -> heavy
				if(cursor._descending) {
					return true;
				}
			}
		}
		return false;
	}
	
	// True if the last key can be null
	public boolean canKeyBeNull() throws JsonException {
		// Returning true for any categorized cursor makes heavyNullKey() depend only on the
		// direction and option 0x40000 in that case.
		if(cursor._categoryCount>0) {
			// With a category, the key is the last value of the orderby (so if the last value is null...)
			// because the ordering index will not be used. So we can't apply any smart null handling
			// And for the lack of knowledge, the default is nulls heavy
			return true;
		} else {
			return false;
		}
	}
	
	public String _sqlCursorStoreSql() throws JsonException {
		// Parse the orderBy and add the orderBy joins to the base request
		this.orderBy = parseOrderBy();
		// Aggregates are skipped for counts because count statements never emit QAF columns.
		this.agg = count ? null : parseAggregate();
		
		// Validate the category settings
		if(cursor._categoryCount>0) {
			// 0x60000 covers both the "no null handling" (0x20000) and "nulls last" (0x40000)
			// options; categorized orderBy items always use NullHandling.FIRST, so forcing either
			// would be ignored silently.
			if((cursor._options&0x60000)!=0) {
				throw new JsonDBException(null,"NULLS order cannot be forced for categorized queries");
			}
			if(orderBy==null) {
				throw new JsonDBException(null,"Cannot categorize a cursor on a store without an orderby, {0}",cursor);
			}
			// Categories are taken from the orderBy entries, so categoryStart+categoryCount must
			// not exceed their number; e.g. start 1 and count 2 need at least 3 entries.
			if(orderBy.length < (cursor._categoryStart+cursor._categoryCount)) {
				throw new JsonDBException(null,"To many categories requested (count={0},start{1}) for the sort order ({2}), {3}",cursor._categoryCount,cursor._categoryStart,orderBy.length,cursor);				
			}
		} else {
			// The category only option needs categories
			if( (cursor._options&0x40)!=0 ) {
				throw new JsonDBException(null,"The category only option requires some categories to be defined, {0}",cursor);
			}
		}
		
		// Detect if the ftRank should be used for ordering
		shouldOrderFtRank = false;
		// A direct count has no ORDER BY, so the rank column is never computed for it.
		if(SUPPORTS_FTRANK && (orderBy!=null) && (!directCount)) {
			for(int i=0; i<orderBy.length; i++) {
				switch(orderBy[i].kind) {
				case FIELD_ORDERBY_FTRANK:
					shouldOrderFtRank = true;
					break;
				}
			}
		}
		
		// The list of sql statements used as union
		String sql = null;

		// If there are categories, we separate the statements by category level
		if(cursor._categoryCount>0) {
			// We build the union
			if((cursor._options&0x40)==0) {
				sql = _sqlCursorStoreStatement(orderBy,agg,sql,-1);
			}
			// Example: start 1 and count 2 emit the statements for catIdx 1 and 2, i.e. LEVEL
			// values 2 and 3.
			final int last = cursor._categoryStart+cursor._categoryCount;
			for(int i=cursor._categoryStart; i<last; i++) {
				sql = _sqlCursorStoreStatement(orderBy,agg,sql,i);
			}
		} else {
			sql = _sqlCursorStoreStatement(orderBy,agg,sql,-1);
		}
		
		// if not count only, add the order by clause to the statement
		if(!count) {
			SqlSelect temp = new SqlSelect();
			_sqlCursorStoreStatementOrderBy(temp, orderBy);
			if(temp.hasOrderBy()) {
				sql += " ORDER BY "+temp.getOrderBy();
			}
		}
		
		// Append outer limit/offset if required
		switch(getMainSelectLimit()) {
		default:
		case NONE:
			break;
		case LIMITONLY:{
			sql = sql + " LIMIT :fetch";
		}break;
		case OFFSETLIMIT: {
			sql = sql + " LIMIT :limit OFFSET :offset";
		}break;
		}
		
		return sql;
	}
	
	protected String _sqlCursorStoreStatement(final OrderBy[] orderBy, final AggregateEntry[] agg, final String union, final int catIdx) throws JsonException {
		SqlSelect select = new SqlSelect();
		StringBuilder fields = select.getFields();
		StringBuilder from = select.getFrom();
		
		// Initialize either the document or index main JOIN.
		String mainTable = null;
		String docTable = null;
		String indexTable = null;
		if(cursor._index==null) {
			from.append(SqliteUtils.sqlTableName(database,"DOC"));
			from.append(" D");
			mainTable = "D";
			docTable = "D";
		} else {
			from.append(SqliteUtils.sqlTableName(database,"IDX"));
			from.append(" I INNER JOIN ");
			from.append(SqliteUtils.sqlTableName(database,"DOC"));
			from.append(" D ON D.DOCID=I.DOCID");
			mainTable = "I";
			indexTable = "I";
			docTable = "D";
		}
		
		// Append the main fields for documents and indexes
		final int hierarchical = cursor._hierarchical;
		String sql;
		
		if(directCount) {
			// just add a count and exit
			fields.append("count(*)");
			addQueryCondition(select, mainTable, docTable, indexTable);
			addOrderByFieldsJoins(select, mainTable, orderBy, catIdx, true);
			sql = select.getSql();
		} else if(catIdx>=0) {
			// Append the main fields for documents and indexes
			if(count) {
				// Each group yields one row; the outer SELECT count(*) wraps this statement to
				// count category rows.
				fields.append("1 CT1");
			} else {
				// LEVEL = (category number + 1)
				final String catLevel = Integer.toString(catIdx+1);
				// Category rows must match the column count and order of the document statement of
				// the same union, so every document column gets a constant placeholder here.
				fields.append("0 AS RID, 0 AS DOCID, NULL AS STOREID, NULL AS UNID, NULL AS PSTOREID, NULL AS PARENT, ");
				fields.append(catLevel);
				// LEVEL = (category number + 1)
				fields.append(" AS LEVEL");
				// __AKEY__ is not null when the cursor is on an index
				// index cursors can also have categoryOnly set, so this field is only valid
				// when the current category is not the __KEY__
				if(indexTable != null) {
					// Descending order puts NULL last, which is where category rows belong.
					if(cursor._descending) {
						fields.append(", NULL AS AKEY");
					} else {
						// We can't use NULL due to the weird ascending null handling
						// We set an empty string that will sort after a real null but before any value
						// (should cover after all zero length strings)
						fields.append(", '' AS AKEY");
					}
				}
				if(!count) {
					// These placeholders mirror the CDATE, CUSER, MDATE, MUSER, UDATE and REPID,
					// SEQID, UPDID, CHANGES columns in _sqlDocument; both conditions must stay
					// identical to keep the union aligned.
					if(cursor.forDocuments() || cursor.supportsModDates()) {
						fields.append(", 0, NULL, 0, NULL, 0");
					}
					if(cursor.forDocuments()) {
						fields.append(", NULL, 0, NULL, 0");
					}
					fields.append(", NULL AS JSON, 0 AS READF");
					addAggregateFieldsJoins(select,mainTable,agg);
					addAggregateFieldsAsColumns(select,agg,false);
				}
			}
			// Joins go up to catIdx only; addOrderByFieldsAsColumns emits NULL for the deeper QF
			// columns.
			addOrderByFieldsJoins(select,mainTable,orderBy,catIdx,false);
			if(!count) {
				addOrderByFieldsAsColumns(select,orderBy,catIdx);
			}
			// Empty BP and P keep the column count equal to the recursive document statement.
			if(recursiveCTE && hierarchical>1) {
				fields.append(", '' AS BP, '' AS P");
			}
			// QK 0 on category rows against QK 1 on document rows places a category before its
			// entries when nulls are heavy.
			if(heavyNullKey()) {
				fields.append(",0 AS QK");				
			}

			addQueryCondition(select,mainTable,docTable,indexTable);
			
			// Group by
			for(int i=0; i<=catIdx; i++) {
				if(i>0) select.getGroupBy().append(',');
				final OrderBy item = orderBy[i];
				switch(item.kind) {
				case FIELD_ORDERBY_SPECIAL:
					select.getGroupBy().append(item.sqlField);
					break;
				case FIELD_ORDERBY_IDXV: // index value
				case FIELD_ORDERBY_DOCV: // document value
					select.getGroupBy().append(item.sqlField);
					break;
				case FIELD_ORDERBY_JSON: // Json field
					select.getGroupBy().append(item.sqlField);
					break;
				}
			}
			sql = select.getSql();
			if(count) {
				// The alias CAT plus the level keeps each derived table name distinct within the
				// union.
				sql = new StringBuilder("SELECT count(*) from (").append(sql).append(") CAT").append(catIdx).toString();
			}
		} else {
			// Append the main fields for documents and indexes
			_sqlDocument(select,mainTable,docTable,indexTable,orderBy,agg,false);
			
			// The hierarchical query is done using a recursive CTE, else this is done with multiple selects
			if(recursiveCTE && hierarchical>1) {
				SqlSelect requestRec = new SqlSelect();
				
				// Create the fields for the subquery (includes PARENT UNID)
				StringBuilder field2 = requestRec.getFields();
				StringBuilder from2 = requestRec.getFrom();
				StringBuilder where2 = requestRec.getWhere();
				
				// Initialize either the document or index main JOIN.
				String mainTable2 = null;
				String docTable2 = null;
				String indexTable2 = null;
				if(cursor._index==null) {
					docTable2 = mainTable2 = SqlUtils.getDocumentTableName(database);
					from2.append(SqliteUtils.sqlTableName(database, "DOC"));
					from2.append(" R");
					// This overwrites the previous assignment; the recursive part always uses the
					// aliases R and RD.
					mainTable2 =docTable2 = "R";
				} else {
					from2.append(SqliteUtils.sqlTableName(database, "IDX"));
					from2.append(" R INNER JOIN ");
					from2.append(SqliteUtils.sqlTableName(database, "DOC"));
					from2.append(" RD ON R.DOCID=RD.DOCID");
					mainTable2 = "R";
					indexTable2 = "R";
					docTable2 = "RD";
				}
				if(!count && !shouldOrderFtRank) {
					// Columns are added to the anchor select; the recursive part takes its QF/QN
					// values from REC, so children inherit their root's sort keys.
					addOrderByFieldsAsColumns(select,orderBy,Integer.MAX_VALUE);
				}
				// This is the returned parent key: AKEY\tUNID for an index, else the UNID
				if(indexTable2!=null) {
					// We don't need to add a tab and the UNID if the index is a unique key
					if(cursor.getIndex()._index.isUniqueKey()) {
						fields.append(", I.AKEY AS BP, '' AS P");
					} else {
						fields.append(", I.AKEY||'\t'||D.UNID AS BP, '' AS P");						
					}
				} else {
					fields.append(", D.UNID AS BP, '' AS P");								
				}
				
				// Special case for hierarchy with filter on parents: we use a subquery to perform
				// the @limit/@skip. Only for non countOnly
				final boolean initialSelectLimits = ((cursor._options&0x8000)!=0) && !count 
						&& (cursor._categoryCount==0) 
						&& (cursor.supportsOffsetLimit()!=CursorImpl.SelectLimit.NONE)
						&& ((cursor._limit>0)||(cursor._skip>0));
								
				if(initialSelectLimits) {
					addQueryCondition(select, mainTable, docTable, indexTable);
					_sqlCursorStoreStatementOrderBy(select,orderBy);
					switch(cursor.supportsOffsetLimit()) {
					case LIMITONLY:
						String allSel = "SELECT * FROM ("+select.getSql()+" LIMIT :fetch)";
						select.setSql(allSel);
						break;
					case OFFSETLIMIT:
						allSel = "SELECT * FROM ("+select.getSql()+" LIMIT :limit OFFSET :offset)";
						select.setSql(allSel);
						break;
					default:
						// supportsOffsetLimit() is already checked to be other than NONE in
						// initialSelectLimits, so this branch should not be reached.
						throw new IllegalStateException();
					}
				} else {
					addQueryCondition(select, mainTable, docTable, indexTable);
				}
				
				_sqlDocument(requestRec,mainTable2,docTable2,indexTable2,orderBy,agg,true);
				
				// Must match the anchor: with ftRank ordering or a count, neither part has
				// QF/QN columns.
				if((orderBy!=null)&&!count&&!shouldOrderFtRank) {
					// We emit the QF value fields
					for(int i=0; i<orderBy.length; i++) {
						field2.append(",REC.QF"+i+" AS QF"+i);
					}
					// .. and the QN null value fields
					for(int i=0; i<orderBy.length; i++) {
						OrderBy item = orderBy[i];
						if(item.nullsHeavy()) {
							field2.append(",REC.QN"+i+" AS QN"+i);
						}
					}
				}
				field2.append(", REC.BP AS BP");
				if(indexTable2!=null) {
					// P grows by a space and the UNID at each level, so sorting on BP then P lists
					// each root followed by its subtree in path order.
					field2.append(", REC.P||' '||RD.UNID AS P");
				} else {
					field2.append(", REC.P||' '||R.UNID AS P");
				}
				if(shouldOrderFtRank) {
					field2.append(",REC.RK AS RK");
				}
				
				// Append the condition for the hierarchy
				if(hierarchical!=Integer.MAX_VALUE) {
					// The anchor is LEVEL 0 and each step adds 1; e.g. hierarchical 3 keeps
					// LEVEL<2, so the recursion produces levels 1 and 2. Integer.MAX_VALUE means
					// no depth limit.
					where2.append("LEVEL<"+(hierarchical-1));
				}
				
				addRowStaticSelection(requestRec,mainTable2,true);
			    // Document READER selection
				if(database.hasDocumentReaderSecurity()) {
					// Children are filtered by reader access too, not only the anchor rows.
					where2.append(" AND(");
					where2.append(_SqlSecurity.sqlAccessCondition(database, (store!=null?store.getId():null), docTable2));
					where2.append(")");
				}
				
				// Form the union
				final StringBuilder b = new StringBuilder();
				b.append("WITH RECURSIVE REC AS (");
					b.append(select.getSql());
					b.append(" UNION ALL ");
					// The join is added to from2 before requestRec.getSql() is called, so it is
					// part of the recursive select text.
					from2.append(" INNER JOIN REC ON (REC.STOREID="+docTable2+".PSTOREID) AND (REC.UNID="+docTable2+".PARENT)");
					b.append(requestRec.getSql());
				if(count) {
					b.append(")SELECT count(*) FROM REC");
				} else {
					b.append(")SELECT * FROM REC");				
				}
				sql = b.toString();
			} else {
				addQueryCondition(select, mainTable, docTable, indexTable);
				if(!count) {
					addOrderByFieldsAsColumns(select,orderBy,Integer.MAX_VALUE);
					// Null is maybe heavy depending the sort order. In this case, add a key column 
					if(heavyNullKey()) {
						fields.append(",1 AS QK");
					}
				}
				sql = select.getSql();
			}
		}
		
		// union holds the statements built so far; the new one is appended with UNION ALL so
		// duplicates between levels are kept.
		if(StringUtil.isNotEmpty(union)) {
			return new StringBuilder(union).append(" UNION ALL ").append(sql).toString();
		}
		
		return sql;
	}
	
	protected SqlSelect _selectRootDocIDs(final OrderBy[] orderBy) throws JsonException {
		SqlSelect select = new SqlSelect();
		StringBuilder fields = select.getFields();
		StringBuilder from = select.getFrom();
		
		// Initialize either the document or index main JOIN.
		String mainTable = null;
		String docTable = null;
		String indexTable = null;
		if(cursor._index==null) {
			from.append(SqliteUtils.sqlTableName(database,"DOC"));
			from.append(" D");
			mainTable = "D";
			docTable = "D";
		} else {
			from.append(SqliteUtils.sqlTableName(database,"IDX"));
			from.append(" I INNER JOIN ");
			from.append(SqliteUtils.sqlTableName(database,"DOC"));
			from.append(" D ON D.DOCID=I.DOCID");
			mainTable = "I";
			indexTable = "I";
			docTable = "D";
		}
		
		// Only DOCIDs are selected; the ORDER BY below must use real column expressions, not QF
		// aliases.
		fields.append(mainTable+".DOCID");
		addOrderByFieldsJoins(select,mainTable,orderBy,Integer.MAX_VALUE,false);
		addQueryCondition(select, mainTable, docTable, indexTable);
		
		// Append order by and limit 
		if(shouldOrderFtRank) {
			select.getOrderBy().append("RK DESC");
		} else {
			if(orderBy!=null) {
				for(int i=0; i<orderBy.length; i++) {
					OrderBy item = orderBy[i];
					final String dir = (item.desc) ? " DESC" : "";
					switch(item.kind) {
					case FIELD_ORDERBY_SPECIAL:
						select.appendOrderBy(item.sqlField+dir);
						break;
					case FIELD_ORDERBY_IDXV: // index value
					case FIELD_ORDERBY_DOCV: // document value
						select.appendOrderBy(item.sqlField+dir);
						break;
					case FIELD_ORDERBY_JSON: // Json field
						select.appendOrderBy(item.sqlField+dir);
						break;
					}
				}				
			}
			final String dir = (cursor._descending) ? " DESC" : "";
			if(indexTable!=null) {
				// The UNID is added as a final sort key so equal keys keep a stable order across
				// pages.
				select.appendOrderBy("I.AKEY||D.UNID"+dir);
			} else {
				select.appendOrderBy("D.UNID"+dir);
			}
		}
		
		if((cursor._limit>0)||(cursor._skip>0)) {
			switch(cursor.supportsOffsetLimit()) {
			default:
			case NONE:
				break;
			case LIMITONLY:
				select.getLimit().append(" LIMIT :fetch");
				break;
			case OFFSETLIMIT:
				select.getLimit().append(" LIMIT :limit OFFSET :offset");
				break;
			}
		}
		
		return select;
	}
	
	// Will add the fields subset to an existing select
	// Used either for the main request, of for a hierarchical request
	protected void _sqlDocument(SqlSelect req, String mainTable, String docTable, String indexTable, final OrderBy[] orderBy, final AggregateEntry[] agg, boolean recursive) throws JsonException {
		StringBuilder fields = req.getFields();
		
		// Must match the directCount condition in the constructor, minus the category check made
		// by the caller.
		if(count && ((cursor._hierarchical<=0) || !recursiveCTE)) {
			// just add a count and exit
			fields.append("count(*)");
			if(!recursive) {
				addOrderByFieldsJoins(req, mainTable, orderBy, Integer.MAX_VALUE, true);
			}
			return;
		}
		
		// Append the main fields for documents and indexes
		if(cursor._index!=null) {
			fields.append(mainTable+".RID");
		} else {
			fields.append("0 AS RID");
		}
		// Column order is shared with the category placeholders and the recursive part; any change
		// here must be made there too.
		fields.append(", "+mainTable+".DOCID,"+mainTable+".STOREID,"+docTable+".UNID,"+docTable+".PSTOREID,"+docTable+".PARENT");
		if(recursive) {
			fields.append(",REC.LEVEL+1 AS LEVEL");
		} else {
			fields.append(",0 AS LEVEL");				
		}
		if(indexTable != null) {
			fields.append(","+indexTable+".AKEY AS AKEY");
		}
		if(!count) {
			if(cursor.forDocuments() || cursor.supportsModDates()) {
				fields.append(","+docTable+".CDATE,"+docTable+".CUSER,"+docTable+".MDATE,"+docTable+".MUSER,"+docTable+".UDATE");
			}
			if(cursor.forDocuments()) {
				fields.append(","+docTable+".REPID,"+docTable+".SEQID,"+docTable+".UPDID,"+docTable+".CHANGES");
			}
			
			// Option 0x10 skips loading the JSON; option 0x20 takes it from the document instead
			// of the index row.
			if((cursor._options&0x10)==0) {
				// Check if the JSON data is in the index ?
				if(indexTable != null && (cursor._options&0x20)==0) {
					fields.append(","+indexTable+".JSON");
				} else {
					fields.append(","+docTable+".JSON");
				}
			} else {
				fields.append(",NULL AS JSON");
			}
			if(cursor.supportsRead()) {
				StringBuilder from = req.getFrom();
				from.append(" LEFT OUTER JOIN ");
				from.append(SqliteUtils.sqlTableName(cursor.getDatabase(),"USR"));
				// LEFT OUTER JOIN keeps documents without a read-flag row; READF is then NULL.
				from.append(" U ON "+mainTable+".DOCID=U.DOCID AND U.USRNAME=:user");
				fields.append(",U.READF");
			} else {
				fields.append(",0 AS READF");
			}

			if(!recursive) {
				addAggregateFieldsJoins(req,mainTable,agg);
			}
			// Document rows carry NULL aggregates; values only come from the grouped category
			// rows.
			addAggregateFieldsAsColumns(req,agg,true);
		}
		
		if(!recursive) {
			addOrderByFieldsJoins(req, mainTable, orderBy, Integer.MAX_VALUE, false);
		}
	}
	
	private void _sqlCursorStoreStatementOrderBy(SqlSelect select, final OrderBy[] orderBy) throws JsonException {
		final String dir = (cursor._descending) ? " DESC" : "";
		StringBuilder ob = select.getOrderBy();
		if(shouldOrderFtRank) {
			select.appendOrderBy("RK DESC");
			if(recursiveCTE && cursor._hierarchical>1) {
				select.appendOrderBy("BP"+dir).appendOrderBy("P");
			}
		} else {
			addOrderByStatement(ob,orderBy);
			// BP and P keep subtrees contiguous; this replaces the QK/AKEY/UNID tail used for flat
			// results.
			if(recursiveCTE && cursor._hierarchical>1) {
				select.appendOrderBy("BP"+dir).appendOrderBy("P");
			} else {
				// Null is maybe heavy depending the sort order. In this case, we use a key column 
				if(heavyNullKey()) {
					select.appendOrderBy("QK");				
				} else {
					if(canKeyBeNull() && cursor._descending) {
						// A null-capable key in descending order always makes heavyNullKey() true,
						// so this branch is not expected.
						throw new IllegalStateException();
					}
				}
				if(cursor._descending && cursor._categoryCount>0) {
					// In this case, make sure we order desc the way we would do it non categorized
					// because by default we go up the hierarchy
					select.appendOrderBy("LEVEL DESC");
				}
				if(cursor._index!=null) {
					select.appendOrderBy("AKEY"+dir);
				}
				// UNID is the final tie-breaker so rows with equal sort keys come out in a fixed
				// order.
				select.appendOrderBy("UNID"+dir);
			}
		}
	}
	
	private void addQueryCondition(SqlSelect req, String mainTable, String dTable, String iTable) throws JsonException {
		StringBuilder fields = req.getFields();
		StringBuilder from = req.getFrom();
		StringBuilder where = req.getWhere();

		addRowStaticSelection(req,mainTable,false);
	    
		// @ftSearch, if specified
		if(StringUtil.isNotEmpty(cursor._ftSearch)) {
			from.append(" INNER JOIN ");
			String ftsTable = SqliteUtils.sqlTableName(database, "FTS");
			from.append(ftsTable);
			// The FTS table rowid is the DOCID, which makes the join one row per document.
			from.append(" F ON "+mainTable+".DOCID=F.ROWID");
			where.append(" AND (F.DATA MATCH :ftsearch)");
			
			// Add the FTrank, if set
			if(SUPPORTS_FTRANK && shouldOrderFtRank) {
				// Fields may still be empty when addQueryCondition runs before any field is added,
				// so the comma is only added when needed.
				if(fields.length()>0) fields.append(',');
				fields.append("rank(matchinfo(");
				fields.append(ftsTable);
				fields.append(")) AS RK");
			}
		}
		
		// @id
		if(cursor._id>0) {
			where.append(" AND ("+mainTable+".DOCID=:docid)");
		}
		// @unid
		if(StringUtil.isNotEmpty(cursor._unid)) {
			where.append(" AND (UNID=:unid)");
		}
		// @parentid, or root documents only
		if(cursor._parentId!=null) {
			// "*" means any parent, so no parent filter is added.
			if(!cursor._parentId.equals("*")) {
				where.append(" AND (PSTOREID=:pstoreid) AND (PARENT=:parent)");
			}
		} else if(cursor._hierarchical>0 || (cursor._categoryCount==0 && (cursor._options&0x8000)!=0)) {
			where.append(" AND PSTOREID IS NULL");
		}
		
		// @key
		if(cursor._key!=null) {
			if(iTable!=null) {
				where.append(" AND (AKEY=:key)");
			} else {
				if(orderBy!=null) {
					int len = arrayLength(cursor._key);
					// Composite keys match at most one value per orderBy entry; extra key parts
					// are ignored. Parameters are named key, key1, key2...
					int count = Math.min(len, orderBy.length);
					for(int i=0; i<count; i++) {
						String sqlField = orderBy[i].sqlField;
						where.append(" AND ("+sqlField+"=:"+arrayParam("key", i)+")");					
					}
				} else {
					where.append(" AND (UNID=:key)");					
				}					
			}
		}
		// @partialkey
		if(cursor._partialKey!=null) {
			if(iTable!=null) {
				where.append(" AND (AKEY LIKE :partialkey)");
			} else {
				if(orderBy!=null) {
					int len = arrayLength(cursor._partialKey);
					int count = Math.min(len, orderBy.length);
					for(int i=0; i<count; i++) {
						String sqlField = orderBy[i].sqlField;
						// Only the last part of a partial key uses LIKE; the previous parts must
						// match exactly.
						if(i==(count-1)) {
							where.append(" AND ("+sqlField+" LIKE :"+arrayParam("partialkey",i)+")");					
						} else {
							where.append(" AND ("+sqlField+"=:"+arrayParam("partialkey",i)+")");											
						}
					}
				} else {
					where.append(" AND (UNID LIKE :partialkey)");					
				}
			}
		}
		// @tags, if set
		if(StringArray.isNotEmpty(cursor._tags)) {
			String[] tags = cursor._tags;
			if(tags!=null) {
				if(tags.length == 1) {
					from.append(" INNER JOIN ");
					from.append(SqliteUtils.sqlTableName(database,"TAG"));
					from.append(" T ON "+mainTable+".DOCID=T.DOCID AND T.TAG='");
					// Tags are put into the SQL text, so single quotes are doubled to keep the
					// literal closed.
					from.append(String.valueOf(tags[0]).replace("'", "''"));
					from.append("'");
				} else {
					// Option 0x10000 switches multiple tags from "all tags" to "any tag".
					String op = ((cursor._options&0x10000)==0) ? " AND " : " OR ";
					where.append(" AND (");
					for(int i=0; i<tags.length; i++) {
						if(i>0) {
							where.append(op);
						}
						where.append("(EXISTS (SELECT * FROM ");
						where.append(SqliteUtils.sqlTableName(database,"TAG"));
						where.append(" T WHERE (T.TAG='");
						where.append(String.valueOf(tags[i]).replace("'", "''"));
						where.append("') AND (T.DOCID="+mainTable+".DOCID)))");
					}
					where.append(")");
				}
			}
		}
		
		// Key limits, if set
		if(cursor._startKey!=null) {
			if(iTable != null) {
				if(cursor._excludeStart) {
					where.append(" AND AKEY>:startkey");
				} else {
					where.append(" AND AKEY>=:startkey");
				}				
			} else {
				if(cursor._excludeStart) {
					if(orderBy!=null) {
						int len = arrayLength(cursor._startKey);
						int count = Math.min(len, orderBy.length);
						for(int i=0; i<count; i++) {
							String sqlField = orderBy[i].sqlField;
							// An excluded start on a composite key is strict only on the last
							// part; the previous parts use >=.
							if(i==(count-1)) {
								where.append(" AND "+sqlField+">:"+arrayParam("startkey",i));
							} else {
								where.append(" AND "+sqlField+">=:"+arrayParam("startkey",i));								
							}
						}
					} else {
						where.append(" AND UNID>:startkey");		
					}					
				} else {
					if(orderBy!=null) {
						int len = arrayLength(cursor._startKey);
						int count = Math.min(len, orderBy.length);
						for(int i=0; i<count; i++) {
							String sqlField = orderBy[i].sqlField;
							where.append(" AND "+sqlField+">=:"+arrayParam("startkey",i));	
						}
					} else {
						where.append(" AND UNID>=:startkey");		
					}					
				}
			}
		}
		if(cursor._endKey!=null) {
			if(iTable != null) {
				if(cursor._excludeEnd) {
					where.append(" AND AKEY<:endkey");
				} else {
					where.append(" AND AKEY<=:endkey");
				}				
			} else {
				if(cursor._excludeEnd) {
					if(orderBy!=null) {
						int len = arrayLength(cursor._endKey);
						int count = Math.min(len, orderBy.length);
						for(int i=0; i<count; i++) {
							String sqlField = orderBy[i].sqlField;
							if(i==(count-1)) {
								where.append(" AND "+sqlField+"<:"+arrayParam("endkey",i));
							} else {
								where.append(" AND "+sqlField+"<=:"+arrayParam("endkey",i));								
							}
						}
					} else {
						where.append(" AND UNID<:endkey");		
					}					
				} else {
					if(orderBy!=null) {
						int len = arrayLength(cursor._endKey);
						int count = Math.min(len, orderBy.length);
						for(int i=0; i<count; i++) {
							String sqlField = orderBy[i].sqlField;
							where.append(" AND "+sqlField+"<=:"+arrayParam("endkey",i));	
						}
					} else {
						where.append(" AND UNID<=:endkey");		
					}					
				}
			}
		}
		
		// And the QueryBy if any
	    if((cursor._options&0x4000)==0) {
			SqlQuery query = cursor.getQueryObject();
			if(query!=null) {
		    	String sql = query.getSql();
		    	if(StringUtil.isNotEmpty(sql)) {
		    		where.append(" AND (");
					where.append(sql);
					where.append(")");
		    	}
			}
	    }
	    
	    // Document READER selection
		if(database.hasDocumentReaderSecurity()) {
			where.append(" AND(");
			where.append(_SqlSecurity.sqlAccessCondition(database, (store!=null?store.getId():null), dTable));
			where.append(")");
		}
	}
	
	private void addRowStaticSelection(SqlSelect req, String mainTable, boolean responses) throws JsonException {
		StringBuilder where = req.getWhere();

		// Add a Where condition with the storeId and (optional) indexId
		if(cursor._index==null) {
			// "__respcursor__" and the responses flag widen the store filter to the hierarchy
			// sources.
			String[] hIndexes = responses || StringUtil.equals(cursor._parentId,"__respcursor__") ? cursor._hierarchySources : null;
			if(hIndexes!=null && hIndexes.length!=0) {
				// Enumerate the effective series of stores
				SqliteUtils.addCondition(where," (");
				for(int i=0; i<hIndexes.length; i++) {
					if(i>0) {
						where.append(" OR ");
					}
					where.append(mainTable+".STOREID='").append(hIndexes[i]).append("'");
				}
				where.append(")");
			} else if(store!=null) {
				// Filter on a specific store
				SqliteUtils.addCondition(where," "+mainTable+".STOREID='").append(store.getId()).append("'");
			}
		} else {
			String[] hIndexes = responses || StringUtil.equals(cursor._parentId,"__respcursor__") ? cursor._hierarchySources : null;
			if(hIndexes!=null && hIndexes.length!=0) {
				// Enumerate the effective series of indexes
				SqliteUtils.addCondition(where,"(");
				for(int i=0; i<hIndexes.length; i++) {
					// Each source is "index" or "index:store"; without a store the cursor's store
					// is used.
					String[] idx = StringUtil.splitString(hIndexes[i], ':', false);
					if(i>0) {
						where.append(" OR ");
					}
					String storeId = (idx.length>1) ? idx[1] : store.getId();
					where.append("(").append(mainTable+".STOREID='").append(storeId).append("' AND "+mainTable+".IDXID='").append(idx[0]).append("')");
				}
				where.append(")");
			} else {
				SqliteUtils.addCondition(where,"("+mainTable+".STOREID='").append(store.getId()).append("' AND "+mainTable+".IDXID='").append(cursor.getIndex().getId()).append("')");
			}
		}
		// INSTID is always added, so every statement is limited to this database instance.
		if(where.length()>0) where.append(" AND ");
		where.append(mainTable+".INSTID='").append(database.getInstanceId()).append("'");		
	}
	
	private enum NullHandling {
		NONE, // No null handling 
		FIRST, // Null first (default)
		LAST // Null last
	}
	protected static final class OrderBy {
		int kind;
		String name;
		boolean desc;
		String sqlField;
		int type;
		_Field field;
		NullHandling nullHandling;
		
		OrderBy() {			
		}
		
		boolean canBeNull() {
			// Kind 0 is FIELD_ORDERBY_SPECIAL.
			if(kind==0) {
				return false;
			}
			return true;
		}
		boolean nullsHeavy() {
			switch(nullHandling) {
			default:
			case NONE:
				return false;
			case FIRST:
				return nullsFirstHeavy();
			case LAST:
				return nullsLastHeavy();
			}
		}
		boolean nullsStatement() {
			switch(nullHandling) {
			default:
			case NONE:
				return false;
			case FIRST:
				return nullsFirstStatement();
			case LAST:
				return nullsLastStatement();
			}
		}
		/*
		 * Null handling
		 * -------------
		 * In SQLite, NULL sorts before any other value in ascending order and after them in descending order.
		 * When the requested null position differs from this natural order, a "heavy" QN column is emitted
		 * and sorted on before the value itself.
		 */
		boolean nullsFirstHeavy() {
			// QN(null) will be 0, QN(not null) will be 1
			return desc;
		}
		boolean nullsFirstStatement() {
			return false;
		}
		boolean nullsLastHeavy() {
			// QN(null) will be 0, QN(not null) will be 1
			return !desc;
		}
		boolean nullsLastStatement() {
			return false;
		}
	}

	/*
	 * Parses the orderby to return an OrderBy[]
	 */
	protected OrderBy[] parseOrderBy() throws JsonException {
		String[] orderBy = cursor._orderBy;
		if(orderBy!=null && orderBy.length>0) {
			// parse the list of orderBy
			OrderBy[] res = new OrderBy[orderBy.length];
			for(int i=0; i<orderBy.length; i++) {
				String spec = orderBy[i].trim();
				OrderBy item = res[i] = new OrderBy();
				// Null handling first
				if(cursor._categoryCount>0) {
					// With a category, the key is the last value of the orderby (so if the last value is null...)
					// because the ordering index will not be used. So we can't apply any smart null handling
					// And for the lack of knowledge, the default is nulls heavy
					item.nullHandling = NullHandling.FIRST;
				} else {
					int opt = cursor._options;
					if( (opt&0x20000)!=0 ) {
						item.nullHandling = NullHandling.NONE;
					} else if(( (opt&0x40000 ) != 0 )) {
						item.nullHandling = NullHandling.LAST;
					} else {
						item.nullHandling = NullHandling.FIRST;						
					}
				}
				// And the sort direction
				int pos = spec.lastIndexOf(' ');
				// The direction is taken from the last space-separated word, e.g. "name D";
				// without a space the cursor direction applies, and any other word raises an
				// error.
				if(pos>=0) {
					String dir = spec.substring(pos).trim();
					if(dir.equalsIgnoreCase("a") || dir.equalsIgnoreCase("asc")) {
						item.desc = false;
						spec = spec.substring(0, pos);
					} else if(dir.equalsIgnoreCase("d") || dir.equalsIgnoreCase("desc")) {
						item.desc = true;
						spec = spec.substring(0, pos);
					} else {
						throw new JsonException(null,"Invalid sort direction {0} in {1}. Should be A, ASC, D or DESC",dir,spec);
					}
				} else {
					item.desc = cursor._descending;
				}
				// And an optional data type
				spec = spec.trim();
				
				// Get the actual orderBy
				if(spec.startsWith("@")) {
					item.name = spec.substring("@".length());
					item.kind = FIELD_ORDERBY_DOCV;
					// For an orderby value, we may be using the query store (and its JOIN FIELDS on DOCV)
					item.field = (store!=null ? store._store.getQueryField(item.name) : database._database.getQueryField(item.name));
					// Fields are looked up in the store or database first; only when not found
					// there is the index used, which switches the kind to IDXV.
					if(item.field==null && cursor._index!=null) {
						item.field = cursor._index._index.getQueryField(item.name);
						item.kind = FIELD_ORDERBY_IDXV;
					}
					if(item.field==null) {
						throw new JsonException(null,"Cannot find field {0} in the definition of {1}",item.name,getSource());
					}
					item.type = item.field.getType();
					// The type selects the DOV/IDV value column; sqlField stays null for any other
					// type.
					switch(item.type) {
					case 0:
						item.sqlField = "QT"+i+".FTXT";
						break;
					case 1:
						item.sqlField = "QT"+i+".FNUM";
						break;
					case 2:
						item.sqlField = "QT"+i+".FBOL";
						break;
					case 3:
						item.sqlField = "QT"+i+".FDAT";
						break;
					}
				} else if(spec.startsWith("_")) {
					// It's a special field: _key, _id, _cdate, _cuser, _mdate, _muser, _udate, _unid or _ftRank
					item.kind = FIELD_ORDERBY_SPECIAL;
					item.name = spec.substring("_".length());
					if(spec.equalsIgnoreCase("_unid")) {
						item.sqlField = "D.UNID";
					} else if(spec.equalsIgnoreCase("_id")) {
						if(cursor._index!=null) {
							item.sqlField = "I.RID";
						} else {
							item.sqlField = "D.DOCID";
						}
					} else if(spec.equalsIgnoreCase("_key")) {
						if(cursor._index!=null) {
							item.sqlField = "I.AKEY";
						} else {
							item.sqlField = "D.UNID";
						}
					} else if(spec.equalsIgnoreCase("_cdate")) {
						item.sqlField = "D.CDATE";
						item.type = 1;
					} else if(spec.equalsIgnoreCase("_cuser")) {
						item.sqlField = "D.CUSER";
					} else if(spec.equalsIgnoreCase("_mdate")) {
						item.sqlField = "D.MDATE";
						item.type = 1;
					} else if(spec.equalsIgnoreCase("_muser")) {
						item.sqlField = "D.MUSER";
					} else if(spec.equalsIgnoreCase("_udate")) {
						item.sqlField = "D.UDATE";
						item.type = 1;
					} else if(spec.equalsIgnoreCase("_ftRank")) {
						item.kind = FIELD_ORDERBY_FTRANK;
						item.sqlField = "RK";
						item.type = 1;
					} else {
						throw new JsonException(null,"Sorting using the special field {0} is not supported",item.name);
					}
				} else {
					// Else it's a JSON field
					item.kind = FIELD_ORDERBY_JSON;
					item.name = spec;
					item.type = 0;
					pos = spec.lastIndexOf(':');
					if(pos>=0) {
						// pos is the second colon of "::", so pos-1 cuts both; e.g.
						// "price::number" gives the name "price".
						if(spec.endsWith("::number")) {
							item.type = 1;
							item.name = spec.substring(0, pos-1);
						} else if(spec.endsWith("::boolean")) {
							item.type = 2;
							item.name = spec.substring(0, pos-1);
						} else if(spec.endsWith("::string")) {
							item.type = 0;
							item.name = spec.substring(0, pos-1);
						} else if(spec.endsWith("::date")) {
							item.type = 3;
							item.name = spec.substring(0, pos-1);
						}
					}
					String jsonField = (cursor._index!=null) ? "I.JSON" : "JSON";
					item.sqlField = SqliteUtils.extractJsonValue(jsonField, JsonPathFactory.get(item.name), item.type);
				}
			}
			return res;
		} else {
			// Without an explicit orderBy, a categorized index uses its key fields in order as the
			// sort columns.
			if(cursor._index!=null) {
				if(cursor._categoryCount>0) {
					// In this case, we set the orderBy same as the index keys
					List<_Field> keys = cursor._index._index.getKeys();
					OrderBy[] res = new OrderBy[keys.size()];
					for(int i=0; i<res.length; i++) {
						OrderBy item = res[i] = new OrderBy();
						item.name = "_key["+i+"]";
						item.kind = FIELD_ORDERBY_IDXV;
						item.desc = cursor._descending;
						item.field = keys.get(i);
						if(cursor._categoryCount>0) {
							// With a category, the key is the last value of the orderby (so if the last value is null...)
							// because the ordering index will not be used. So we can't apply any smart null handling
							// And for the lack of knowledge, the default is nulls heavy
							item.nullHandling = NullHandling.FIRST;
						} else {
							int opt = cursor._options;
							if( (opt&0x20000)!=0 ) {
								item.nullHandling = NullHandling.NONE;
							} else if(( (opt&0x40000 ) != 0 )) {
								item.nullHandling = NullHandling.LAST;
							} else {
								item.nullHandling = NullHandling.FIRST;						
							}
						}
						// Get the type from the index key
						if(item.field!=null) {
							item.type = item.field.getType();
							switch(item.type) {
							case 0:
								item.sqlField = "QT"+i+".FTXT";
								break;
							case 1:
								item.sqlField = "QT"+i+".FNUM";
								break;
							case 2:
								item.sqlField = "QT"+i+".FBOL";
								break;
							case 3:
								item.sqlField = "QT"+i+".FDAT";
								break;
							}
						}
					}
					return res;
				} else {
					// The orderby is set to null when on a index without category
					return null;
				}
			}
			// Any other case, we order by unid
			return null;
		}
	}

	protected _Field findQueryField(String name, OrderBy item) throws JsonException {
		// The search is done in the index first, and then in the store or the database
		if(cursor._index!=null) {
			_Field field = cursor._index._index.getQueryField(name);
			if(field!=null) {
				item.name = name;
				item.kind = FIELD_ORDERBY_IDXV;
				return field;
			}
		}
		// And then in the collection
		_Field field = store!=null ? store._store.getQueryField(name) : database._database.getQueryField(name);
		if(field!=null) {
			item.name = name;
			item.kind = FIELD_ORDERBY_DOCV;
			return field;
		}
		return null;
	}
	
	/*
	 * Add the JOINs on DOCV/IDXV for the orderby clause.
	 */
	protected void addOrderByFieldsJoins(SqlSelect req, String mainTable, final OrderBy[] orderBy, int max, boolean multipleOnly) throws JsonException {
		if(orderBy!=null) {
			for(int i=0; i<orderBy.length; i++) {
				// max is inclusive; Integer.MAX_VALUE joins every field.
				if(i>max) break;
				OrderBy item = orderBy[i];
				// Fields without a definition, such as special and JSON fields, need no join.
				if(item.field == null) continue;
				if(multipleOnly && !item.field.isMultiple()) continue;
				
				switch(item.kind) {
				case FIELD_ORDERBY_DOCV:{ // DOCV value
					final String queryTable = "QT"+i;
					StringBuilder from = req.getFrom();
					from.append(" LEFT OUTER JOIN ");
					from.append(SqliteUtils.sqlTableName(database,"DOV"));
					from.append(" "+queryTable+" ON "+mainTable+".DOCID="+queryTable+".DOCID AND "+queryTable+".FIELD='"+item.name+"'");
				}break;
				case FIELD_ORDERBY_IDXV:{ // IDXV value
					final String queryTable = "QT"+i;
					StringBuilder from = req.getFrom();
					from.append(" LEFT OUTER JOIN ");
					from.append(SqliteUtils.sqlTableName(database,"IDV"));
					from.append(" "+queryTable+" ON "+mainTable+".RID="+queryTable+".RID AND "+queryTable+".FIELD='"+item.name+"'");
				}break;
				}
			}
		}
	}

	/*
	 * Add the fields for the orderBy values up to limit (based on QT%d)
	 */
	protected void addOrderByFieldsAsColumns(SqlSelect req, final OrderBy[] orderBy, int max) throws JsonException {
		if(orderBy!=null) {
			// First add all the QF
			for(int i=0; i<orderBy.length; i++) {
				OrderBy item = orderBy[i];
				// Columns beyond max are NULL so each union part keeps the same QF columns.
				if(i<=max) {
					switch(item.kind) {
					case FIELD_ORDERBY_SPECIAL:
						req.appendField(item.sqlField+" AS QF"+i);				
						break;
					case FIELD_ORDERBY_IDXV: // index value
					case FIELD_ORDERBY_DOCV: // document value
						req.appendField(item.sqlField+" AS QF"+i);				
						break;
					case FIELD_ORDERBY_JSON: // Json field
						req.appendField(item.sqlField+" AS QF"+i);				
						break;
					}
				} else {
					req.appendField("NULL AS QF"+i);				
				}
			}
			// Add the null values to differentiate a "null" from another key value, if required
			for(int i=0; i<orderBy.length; i++) {
				OrderBy item = orderBy[i];
				if((item.kind!=FIELD_ORDERBY_FTRANK) && item.nullsHeavy()) {
					// the null key is enabled only when nulls are heavy
					if(i<=max && (item.nullHandling!=NullHandling.NONE) ) {
						// In this case, we include the special field checking what is before : NULLS have priority over non NULL
						req.appendField("case when "+item.sqlField+" is null then 0 else 1 end AS QN"+i);
					} else {
						// Constant value, so the null comparison has no effect
						req.appendField((i<=max) ? "1 AS QN"+i : "0 AS QN"+i);
					}
				}
			}
		}
	}
	
	/*
	 * Add an 'ORDER BY' in the StringBuilder for the corresponding position
	 */
	protected void addOrderByStatement(StringBuilder ob, final OrderBy[] orderBy) throws JsonException {
		// we order on each orderBy field
		if(orderBy!=null) {
			for(int i=0; i<orderBy.length; i++) {
				OrderBy item = orderBy[i];
				final String dir = (item.desc) ? " DESC" : "";
				if(item.nullsHeavy()) {
					if(ob.length()>0) ob.append(",");
					// We are on nulls very heavy (we generate a heavy comparison)
					ob.append("QN"+i);
					// QN is 0 for null and 1 otherwise, so DESC moves nulls to the end.
					if( item.nullHandling==NullHandling.LAST ) {
						//... -> 1| -> !NULL -> NULL... (nulls last)
						ob.append(" DESC");
					}
				} else if(item.nullsStatement()) {
					throw new IllegalStateException();
				}				
				switch(item.kind) {
				case FIELD_ORDERBY_SPECIAL: // The sql fields works for both order by and group by
					if(ob.length()>0) ob.append(",");
					ob.append("QF"+i+dir);
					break;
				case FIELD_ORDERBY_IDXV: // index value
				case FIELD_ORDERBY_DOCV: // document value
					if(ob.length()>0) ob.append(",");
					ob.append("QF"+i+dir);
					break;
				case FIELD_ORDERBY_JSON: // Json field
					if(ob.length()>0) ob.append(",");
					ob.append("QF"+i+dir);
					break;
				}
			}
		}
	}

	// *****************************************************************************************************
	// AGGREGATOR SUPPORT
	// *****************************************************************************************************
	
	protected static final class AggregateEntry {
		int kind; // FIELD_AGG_* 
		SqlAggregator.Aggregate agg;
		String name;
		int fieldIndex; 
		_Field field;
		String sqlField;

		public AggregateEntry() {
		}
	}

	/**
	 * Parses a SQL aggregator
	 */
	protected AggregateEntry[] parseAggregate() throws JsonException {
		SqlAggregator sqlAgg = cursor._aggObject;
		if(sqlAgg != null) {
			// Positions of the fields that are already joined
			Map<String,Integer> fieldPositions = new HashMap<String,Integer>();
			SqlAggregator.Aggregate[] aggregates = sqlAgg.getAggregates();
			
			AggregateEntry[] res = new AggregateEntry[aggregates.length];
			for(int i=0; i<aggregates.length; i++) {
				AggregateEntry entry = res[i] = new AggregateEntry();
				// Assign the aggregate
				entry.agg = aggregates[i];
				
				// parse the json/@ part to get the field path
				String fn = entry.agg.getPath().trim();
				if(fn.startsWith("@")) {
					entry.name = fn.substring("@".length());
					entry.kind = FIELD_AGG_DOCV;
					// Get the field index
					Integer pos = fieldPositions.get(entry.name);
					if(pos!=null) {
						entry.fieldIndex = pos.intValue();
					} else {
						entry.fieldIndex = i;
						fieldPositions.put(entry.name, i);
					}
					// find the field in the store or the database, then in the index, and check that this
					// is a field of numeric value, else this is invalid!
					_Field field = (store!=null ? store._store.getQueryField(entry.name) : database._database.getQueryField(entry.name));
					if(field==null && cursor._index!=null) {
						field = cursor._index._index.getQueryField(entry.name);
						entry.kind = FIELD_AGG_IDXV;
					}
					entry.field = field;
					if(field==null) {
						throw new JsonException(null,"Cannot find field {0} in the definition of {1}",fn,getSource());
					}
					// And make sure that it's a numerical field
					if(field.getType()!=1 && entry.agg.getOp()!=0) {
						throw new JsonException(null,"Cannot aggregate a field that is not numerical {0}",field);						
					}
				} else if(fn.equals("$")) {
					entry.name = fn;
					entry.kind = FIELD_AGG_ALL;
					// This value is valid only in a "x.$count" statement.
				} else {
					// fn is a JSON path
					entry.name = fn;
					entry.kind = FIELD_AGG_JSON;
					// No type known...					
					final String jsonField = (cursor._index!=null) ? "I.JSON" : "JSON";
					entry.sqlField = SqliteUtils.extractJsonValue(jsonField,JsonPathFactory.get(entry.name), -1);
				}
			}
			return res;
		}
		return null;
	}
	
	protected void addAggregateFieldsJoins(SqlSelect select, String mainTable, AggregateEntry[] agg) throws JsonException {
		final StringBuilder from = select.getFrom();
		if(agg!=null) {
			for(int i=0; i<agg.length; i++) {
				AggregateEntry entry = agg[i];
				if(entry.fieldIndex != i) continue;
				
				switch(entry.kind) {
				case FIELD_AGG_ALL:
					break;
				case FIELD_AGG_DOCV:{ // DOCV value
					final String queryTable = "QA"+entry.fieldIndex;
					from.append(" LEFT OUTER JOIN ");
					from.append(SqliteUtils.sqlTableName(database,"DOV"));
					from.append(" "+queryTable+" ON "+mainTable+".DOCID="+queryTable+".DOCID AND "+queryTable+".FIELD='"+entry.name+"'");
				}break;
				case FIELD_AGG_IDXV:{ // IDXV value
					final String queryTable = "QA"+entry.fieldIndex;
					from.append(" LEFT OUTER JOIN ");
					from.append(SqliteUtils.sqlTableName(database,"IDV"));
					from.append(" "+queryTable+" ON "+mainTable+".RID="+queryTable+".RID AND "+queryTable+".FIELD='"+entry.name+"'");
				}break;
				}
			}
		}
	}

	/*
	 * Add the fields for the aggregate values (QAF%d), or nulls when asNulls is set
	 */
	protected void addAggregateFieldsAsColumns(SqlSelect select, AggregateEntry[] agg, boolean asNulls) throws JsonException {
		final StringBuilder fields = select.getFields();
		if(agg!=null) {
			for(int i=0; i<agg.length; i++) {
				// We create nulls if asked
				if(asNulls) {
					if(fields.length()>0) fields.append(",");
					fields.append("NULL AS QAF"+i);
					continue;
				}
				// Else we create the selection normally
				AggregateEntry entry = agg[i];
				
				switch(entry.kind) {
				case FIELD_AGG_ALL: // $
					// We can only support the $count aggregator with $
					if(entry.agg.getOp()!=0) {
						throw new JsonDBException(null,"'$' should only be used with operator $count");								
					}
					// Add a count(*)
					if(fields.length()>0) fields.append(",");
					fields.append("COUNT(*) AS QAF"+i);
					break;
					
				case FIELD_AGG_IDXV: // index value
				case FIELD_AGG_DOCV:{ // document value
					String op = getRelationalOp(entry.agg.getOp());
					String colName = null;
					switch(entry.field.getType()) {
					case 0:
						colName = "FTXT";
						break;
					case 1:
						colName = "FNUM";
						break;
					case 2:
						colName = "FBOL";
						break;
					case 3:
						colName = "FDAT";
						break;
					}
					// Generate either count(QAindex.FNUMBER) or sum(QAindex.FNUMBER)
					if(fields.length()>0) fields.append(",");
					fields.append(op+"(QA"+entry.fieldIndex+'.'+colName+") AS QAF"+i);
				}break;
				
				case FIELD_AGG_JSON: { // Json field
					String op = getRelationalOp(entry.agg.getOp());
					// Generate either count(<jsonfield>) or sum(<jsonfield>) 
					if(fields.length()>0) fields.append(",");
					fields.append(op+"("+entry.sqlField+") AS QAF"+i);
				}break;
				}
			}
		}
	}
	
	/**
	 * Check that the relational operator is valid and returns it.
	 * @param op [input] the relational operator
	 * @return the SQL aggregate function name
	 * @throws JsonException
	 */
	private String getRelationalOp(int op) throws JsonException {
		switch(op) {
		case 0: return "COUNT";
		case 1: return "SUM";
		case 2: return "AVG";
		case 3: return "MIN";
		case 4: return "MAX";
		default:
			break;
		}
		throw new JsonDBException(null,"Internal error: Invalid aggregation operator {0}",op);						
	}
}
