/*
 * Stores and reads the typed field values attached to an index row. Writing turns each field into
 * one or more rows in a value table, with one of four typed columns filled (text, number, boolean,
 * date) and the others bound as typed nulls; list values expand into one row per element, numbered
 * by IDX. Reading selects every row for a row id and rebuilds a map, where a field found on
 * several rows becomes a list. The select and insert SQL strings are each built once and cached on
 * the store.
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
import com.pelmerio.sql.sqlbuilder.SQLInsert;
import com.pelmerio.sql.sqlbuilder.SQLSelect;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database version of the index utilities.
 */
public class _SqlIndexValues {

	//
	// Read an index value
	//
	
	/**
	 * Read the values of a given index for a given row.
	 * @param index the index in use
	 * @param rId the index row id
	 * @return a map of values associated to the index row
	 * @throws JsonException in case of error
	 */
	public static Map<String,Object> sqlReadIndexValues(IndexImpl index, int rId) throws JsonException {
		String sql = read(index);
		SqlResultSet rs=index.getSession().getConnection().executeQuery(sql, rId);
		try {
			Map<String,Object> values = new HashMap<String, Object>();
			while(rs.next()) {
				String name = rs.getString(1);
				// The date column is checked first because date values are also written as an ISO
				// 8601 string in FTXT; checking text first would return that string instead of a
				// date.
				Object ts = rs.getTimestamp(5,index.getDatabase().getJavaTimeZone());
				if(ts!=null) {
					// Some drivers return the timestamp as a string, so it is parsed into a date;
					// a string that cannot be parsed becomes a JsonDBException.
					if(ts instanceof String) {
						try {
							ts = JsonUtil.stringToDate((String)ts);
						} catch (ParseException ex) {
							throw new JsonDBException(ex,"Cannot convert string to date, {0}",ts);
						}
					}
					addValue(values,name,ts);
				} else {
					Object bool = rs.get(3);
					if(bool!=null) {
						// Booleans are stored as 1 or 0 in FBOL, so any non-zero number reads back
						// as true.
						addValue(values,name,((Number)bool).intValue()!=0);
					} else {
						Object number = rs.get(4);
						if(number!=null) {
							addValue(values,name,number);
						} else {
							Object text = rs.get(2);
							// A row whose four value columns are all null adds nothing to the map,
							// so that field is left out.
							if(text!=null) {
								addValue(values,name,text);
							}
						}
					}
				}
			}
			return values;
		} finally {
			rs.close();
		}
	}
	/**
	 * Merges repeated field names into a list. For rows ("tag","a") then ("tag","b"), the map
	 * first holds "a", then the list ["a","b"]; a third row appends to that list.
	 */
	private static void addValue(Map<String,Object> values,String name,Object value) {
		Object o = values.get(name);
		if(o==null) {
			values.put(name,value);
		} else {
			if(o instanceof List) {
				((List<Object>)o).add(value);
			} else {
				List<Object> l = new ArrayList<Object>();
				l.add(o);
				l.add(value);
				values.put(name,l);
			}
		}
	}
	private static String read(IndexImpl index) throws JsonException {
		SessionImpl session = index.getSession();
		String sql = index.getStore().getStatement("idxv-read");
		if(sql==null) {
			SQLSelect select = new SQLSelect(SqlUtils.getIndexValueTableName(index.getDatabase()));
			QBTable mainTable = select.getTable();
			select.addField(mainTable.getField("FIELD"));
			select.addField(mainTable.getField("FTXT"));
			select.addField(mainTable.getField("FBOL"));
			select.addField(mainTable.getField("FNUM"));
			select.addField(mainTable.getField("FDAT"));
			// The row id is bound as the only positional parameter, and the five selected columns
			// give the indexes 1 to 5 used when reading.
			select.addCond(new QBCond.Eq(mainTable.getField("RID"), '?')); // use positional parameters
			sql = _SqlUtils.generateSelect(session.getSqlContext(),select);
			index.getStore().putStatement("idxv-read",sql);
		}
		return sql;
	}






	//
	// Create a new value Entry
	//
	public static void sqlCreateIndexValueEntry(DocumentImpl doc, int indexRid, Map<String,Object> queryValues) throws JsonException {
		SessionImpl session = doc.getStore().getSession();
		String querySql = insertIndexValueQueryFields(doc);
		SqlStatement qstmt = session.getConnection().prepareStatement(querySql,0);
		try {
			// The array is shared by all rows of the batch. Slot 0 keeps the row id, while
			// insertEntry overwrites slots 1 to 6 before each addBatchUpdate.
			Object[] params = new Object[7];
			params[0] = indexRid;
			for(Map.Entry<String, Object> e : queryValues.entrySet()) {
				String key = e.getKey();
				Object value = e.getValue();
				// A fresh counter is passed per key, so IDX starts at 0 for each field, and the
				// elements of a list value take 0, 1, 2 and so on.
				insertEntry(doc, qstmt, params, new int[1], key, value);
			}
			// All rows collected for all keys are sent in one batch execution.
			qstmt.executeBatchUpdate();
		} finally {
			qstmt.close();
		}
	}

	// Values: ["RID","FIELD","IDX","FTXT","FNUM","FBOL","FDAT"]
	private static void insertEntry(DocumentImpl doc,SqlStatement qstmt,Object[] params,int[] idx,String key,Object value) throws JsonException {
		if(value instanceof String) {
			String str = (String)value;
			// Text longer than _Field.MAX_TEXT_LENGTH is cut to that length, so only its prefix is
			// searchable.
			if(str.length()>_Field.MAX_TEXT_LENGTH) {
				str = str.substring(0,_Field.MAX_TEXT_LENGTH);
			}
			params[1] = key;
			// The counter is read and then incremented, so the first value of a key gets IDX 0.
			params[2] = idx[0]++;
			params[3] = str;
			params[4] = SqlStatement.NullParameter.NULL_DOUBLE;
			params[5] = SqlStatement.NullParameter.NULL_INT;
			params[6] = SqlStatement.NullParameter.NULL_DATE;
			qstmt.addBatchUpdate(params);
		} else if(value instanceof Number) {
			params[1] = key;
			params[2] = idx[0]++;
			params[3] = SqlStatement.NullParameter.NULL_VARCHAR;
			params[4] = value;
			params[5] = SqlStatement.NullParameter.NULL_INT;
			params[6] = SqlStatement.NullParameter.NULL_DATE;
			qstmt.addBatchUpdate(params);
		} else if(value instanceof Boolean) {
			params[1] = key;
			params[2] = idx[0]++;
			params[3] = SqlStatement.NullParameter.NULL_VARCHAR;
			params[4] = SqlStatement.NullParameter.NULL_DOUBLE;
			params[5] = (((Boolean)value).booleanValue()?1:0);
			params[6] = SqlStatement.NullParameter.NULL_DATE;
			qstmt.addBatchUpdate(params);
		} else if(value instanceof Date) {
			// The date is written twice: as an ISO 8601 string in FTXT and as a calendar in the
			// database time zone in FDAT. The reader relies on FDAT to get a date back.
			GregorianCalendar cal = new GregorianCalendar(doc.getDatabase().getJavaTimeZone());
			cal.setTimeInMillis(((Date)value).getTime());
			params[1] = key;
			params[2] = idx[0]++;
			params[3] = DateTimeISO8601.formatISO8601(cal.getTimeInMillis());
			params[4] = SqlStatement.NullParameter.NULL_DOUBLE;
			params[5] = SqlStatement.NullParameter.NULL_INT;
			params[6] = cal;
			qstmt.addBatchUpdate(params);
		} else if(value instanceof List<?>) {
			// One row per element, IDX counting on
			for(Object v : (List<?>)value) {
				// The same counter array is passed down, so nested lists keep numbering across
				// their elements instead of restarting.
				insertEntry(doc, qstmt, params, idx, key, v);
			}
		} else {
			// A null or unsupported value, such as a map, fails the whole entry.
			throw new JsonException(null,"Unknow path value of type {0}, value {1}",value!=null?value.getClass().toString():"null",value);
		}
	}
	private static String insertIndexValueQueryFields(DocumentImpl doc) throws JsonException {
		SessionImpl session = doc.getStore().getSession();
		String sql = doc.getStore().getStatement("idxv-insertQueryFields");
		if(sql==null) {
			SQLInsert insert = new SQLInsert(SqlUtils.getIndexValueTableName(doc.getDatabase()),true);
			insert.addColumn("RID");
			insert.addColumn("FIELD");
			insert.addColumn("IDX");
			insert.addColumn("FTXT");
			insert.addColumn("FNUM");
			insert.addColumn("FBOL");
			insert.addColumn("FDAT");
			sql = _SqlUtils.generateInsert(session.getSqlContext(),insert);
			doc.getStore().putStatement("idxv-insertQueryFields",sql);
		}
		return sql;
	}
}
