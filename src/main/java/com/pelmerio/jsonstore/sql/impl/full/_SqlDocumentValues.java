/*
 * Keeps a per-document index table of field values, one row per value with DOCID, FIELD, IDX and
 * one typed column among FTXT, FNUM, FBOL and FDAT. sqlCreateDocumentValueEntry writes a map of
 * values as batched inserts, expanding each list into rows with increasing IDX.
 * sqlDocumentValuesDeleteAll removes all rows of a document, and sqlReadDocumentValues rebuilds a
 * map from them, folding repeated field names into lists. Each statement is built once and cached
 * under a "docv-" key, on the database for the read and on the store for the writes.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.meta._Field;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;
import com.pelmerio.sql.sqlbuilder.QBCond;
import com.pelmerio.sql.sqlbuilder.QBTable;
import com.pelmerio.sql.sqlbuilder.SQLDelete;
import com.pelmerio.sql.sqlbuilder.SQLInsert;
import com.pelmerio.sql.sqlbuilder.SQLSelect;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class _SqlDocumentValues {

	/**
	 * Each row is decoded by the first non-null column, checked in the order date, boolean,
	 * number, text, so a date row that also carries ISO text comes back as a date. A row whose
	 * four value columns are all null was written for a null value and is skipped, so nulls do not
	 * come back. The query has no ORDER BY, so list order follows whatever order the result set
	 * returns.
	 */
	public static Map<String,Object> sqlReadDocumentValues(DatabaseImpl database, int docId) throws JsonException {
		String sql = read(database);
		SqlResultSet rs = database.getSession().getConnection().executeQuery(sql,docId);
		try {
			Map<String,Object> values = new HashMap<String, Object>();
			while(rs.next()) {
				String name = rs.getString(1);
				// Column 5 is FDAT, read in the database's time zone; when it comes back as a
				// String it is parsed as a JSON date, and failure raises JsonDBException.
				Object ts = rs.getTimestamp(5,database.getJavaTimeZone());
				if(ts!=null) {
					if(ts instanceof String) {
						try {
							ts = JsonUtil.stringToDate((String)ts);
						} catch (ParseException ex) {
							throw new JsonDBException(ex,"Cannot convert string to date, {0}",ts);
						}
					}
					addValue(values, name, ts);
					continue;
				}
				Object bool = rs.get(3);
				if(bool!=null) {
					// FBOL was written as 1 or 0, so any non-zero number reads as true.
					addValue(values, name, ((Number)bool).intValue()!=0);
					continue;
				}
				Object number = rs.get(4);
				if(number!=null) {
					addValue(values, name, number);
					continue;
				}
				Object text = rs.get(2);
				if(text!=null) {
					addValue(values, name, text);
					continue;
				}
			}
			return values;
		} finally {
			rs.close();
		}
	}
	/**
	 * The first value is stored as is, a second turns the entry into a two-element list, and later
	 * ones are appended; e.g. "a", "b", "c" give "a", then ["a","b"], then ["a","b","c"], so a
	 * one-element list written earlier reads back as a scalar.
	 */
	private static void addValue(Map<String,Object> values, String name, Object value) {
		Object o = values.get(name);
		if(o==null) {
			values.put(name, value);
		} else if(o instanceof List<?>) {
			((List)o).add(value);
		} else {
			ArrayList<Object> l = new ArrayList<Object>();
			l.add(o);
			l.add(value);
			values.put(name, l);
		}
	}
	/**
	 * Result columns are FIELD, FTXT, FBOL, FNUM, FDAT at indexes 1 to 5, which is why the reader
	 * uses 3 for boolean and 4 for number.
	 */
	private static String read(DatabaseImpl database) throws JsonException {
		SessionImpl session = database.getSession();
		String sql = database.getStatement("docv-read");
		if(sql==null) {
			SQLSelect select = new SQLSelect(SqlUtils.getDocumentValueTableName(database));
			QBTable mainTable = select.getTable();
			select.addField(mainTable.getField("FIELD"));
			select.addField(mainTable.getField("FTXT"));
			select.addField(mainTable.getField("FBOL"));
			select.addField(mainTable.getField("FNUM"));
			select.addField(mainTable.getField("FDAT"));
			select.addCond( new QBCond.Eq(mainTable.getField("DOCID"),'?') );
			sql = _SqlUtils.generateSelect(session.getSqlContext(), select);
			database.putStatement("docv-read", sql);
		}
		return sql;
	}
	
	/**
	 * Deletes every value row of docId; sqlCreateDocumentValueEntry only adds rows, so this is the
	 * only way to drop old ones here.
	 */
	public static void sqlDocumentValuesDeleteAll(StoreImpl store,int docId) throws JsonException {
		String sql = deleteAll(store);
		store.getSession().getConnection().executeUpdate(sql,docId);
	}
	private static String deleteAll(StoreImpl store) throws JsonException {
		SessionImpl session = store.getSession();
		String sql = store.getStatement("docv-deleteAll");
		if(sql==null) {
			SQLDelete delete = new SQLDelete(SqlUtils.getDocumentValueTableName(store.getDatabase()));
			delete.addCond(new QBCond.Eq(delete.getTable().getField("DOCID"),'?'));
			sql = _SqlUtils.generateDelete(session.getSqlContext(), delete);
			store.putStatement("docv-deleteAll", sql);
		}
		return sql;
	}
	
	/**
	 * One parameter array is reused for every row: DOCID stays fixed in slot 0 and insertEntry
	 * overwrites slots 1 to 6 before each batch add. The whole batch runs once at the end. Scalars
	 * get IDX 0, a list's items get 0 to n-1, and an empty list adds no row.
	 */
	public static void sqlCreateDocumentValueEntry(DocumentImpl doc,Map<String,Object> queryValues) throws JsonException {
		SessionImpl session = doc.getStore().getSession();
		String querySql = insertDocumentValueQueryFields(doc);
		SqlStatement qstmt = session.getConnection().prepareStatement(querySql,0);
		try {
			//
			// Create entries
			Object[] params = new Object[7];
			params[0] = doc.getDocId();			
			for(Map.Entry<String,Object> e : queryValues.entrySet()) {
				String key = e.getKey();
				Object value = e.getValue();
				int idx = 0;
				if(value instanceof List<?>) {
					for(Object v : (List<Object>)value) {
						insertEntry(doc,qstmt,params,idx,key,v);
						idx++;
					}
				} else {
					insertEntry(doc,qstmt,params,idx,key,value);
				}
			}
			qstmt.executeBatchUpdate();
		} finally {
			qstmt.close();
		}
	}
	/**
	 * Each supported type fills one value slot and binds typed nulls in the others, except Date,
	 * which fills both FTXT and FDAT; a null value writes a row with all four empty, and any other
	 * type throws JsonException.
	 */
	private static void insertEntry(DocumentImpl doc, SqlStatement qstmt, Object[] params, int idx, String key, Object value) throws JsonException {
		if(value instanceof String) {
			String str = (String) value;
			// Text is cut before storing, so longer strings are only matched by their first
			// MAX_TEXT_LENGTH characters.
			if(str.length()>_Field.MAX_TEXT_LENGTH) {
				str = str.substring(0,_Field.MAX_TEXT_LENGTH);
			}
			params[1] = key;
			params[2] = idx;
			params[3] = str;
			params[4] = SqlStatement.NullParameter.NULL_DOUBLE;
			params[5] = SqlStatement.NullParameter.NULL_INT;
			params[6] = SqlStatement.NullParameter.NULL_DATE;
			qstmt.addBatchUpdate(params);
		} else if(value instanceof Number) {
			params[1] = key;
			params[2] = idx;
			params[3] = SqlStatement.NullParameter.NULL_VARCHAR;
			params[4] = value;
			params[5] = SqlStatement.NullParameter.NULL_INT;
			params[6] = SqlStatement.NullParameter.NULL_DATE;
			qstmt.addBatchUpdate(params);
		} else if(value instanceof Boolean) {
			params[1] = key;
			params[2] = idx;
			params[3] = SqlStatement.NullParameter.NULL_VARCHAR;
			params[4] = SqlStatement.NullParameter.NULL_DOUBLE;
			// Booleans are stored as 1 for true and 0 for false, the encoding the reader turns
			// back with intValue()!=0.
			params[5] = (Boolean)value ? 1 : 0;
			params[6] = SqlStatement.NullParameter.NULL_DATE;
			qstmt.addBatchUpdate(params);
		} else if(value instanceof Date) {
			// The calendar uses the database time zone, the same zone the reader passes to
			// getTimestamp for FDAT; FTXT gets the ISO 8601 text of the same instant.
			GregorianCalendar cal = new GregorianCalendar(doc.getDatabase().getJavaTimeZone());
			cal.setTimeInMillis(((Date)value).getTime());

			params[1] = key;
			params[2] = idx;
			params[3] = DateTimeISO8601.formatISO8601(cal.getTimeInMillis());
			params[4] = SqlStatement.NullParameter.NULL_DOUBLE;
			params[5] = SqlStatement.NullParameter.NULL_INT;
			params[6] = cal;
			qstmt.addBatchUpdate(params);
		} else if(value==null) {
			params[1] = key;
			params[2] = idx;
			params[3] = SqlStatement.NullParameter.NULL_VARCHAR;
			params[4] = SqlStatement.NullParameter.NULL_DOUBLE;
			params[5] = SqlStatement.NullParameter.NULL_INT;
			params[6] = SqlStatement.NullParameter.NULL_DATE;
			qstmt.addBatchUpdate(params);
		} else {
			throw new JsonException(null,"Unknow path value of type {0}, value {1}",value!=null?value.getClass().toString():"null",value);
		}
	}
	/**
	 * The column order DOCID, FIELD, IDX, FTXT, FNUM, FBOL, FDAT is the order of params[0] to
	 * params[6] filled in insertEntry.
	 */
	private static String insertDocumentValueQueryFields(DocumentImpl doc) throws JsonException {
		SessionImpl session = doc.getStore().getSession();
		String sql = doc.getStore().getStatement("docv-insertQueryFields");
		if(sql==null) {
			SQLInsert insert = new SQLInsert(SqlUtils.getDocumentValueTableName(doc.getDatabase()),true);
			insert.addColumn("DOCID");
			insert.addColumn("FIELD");
			insert.addColumn("IDX");
			insert.addColumn("FTXT");
			insert.addColumn("FNUM");
			insert.addColumn("FBOL");
			insert.addColumn("FDAT");
			sql = _SqlUtils.generateInsert(session.getSqlContext(), insert);
			doc.getStore().putStatement("docv-insertQueryFields", sql);
		}
		return sql;
	}
}
