package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Operations for Sql. */
public class _SqlIndexValues {
	
	//
	// INDEX QUERY VALUES
	//

	/** Read the query values for a given index record and row id. */
	public static Map<String,Object> sqlReadIndexValues(IndexImpl index, int rId) throws JsonException {
		// Rows are keyed by the index row id (RID), not by document id.
		String sql = new StringBuilder("SELECT FIELD,FTXT,FBOL,FNUM,FDAT FROM ")
				.append(SqliteUtils.sqlTableName(index.getDatabase(), "IDV"))
				.append(" WHERE RID=?")
				.toString();

		SqlResultSet rs = index.getSession().getConnection().executeQuery(sql, new Object[] {rId});			
		try {
			Map<String,Object> values = new HashMap<String,Object>();
			while(rs.next()) {
				String name = rs.getString(1);
				// Dates....
				Object ts = rs.get(5);
				// Dates are tested first because a date row also fills FTXT with its ISO text.
				if(ts!=null) {
					if(ts instanceof String) {
						try {
							ts = JsonUtil.stringToDate((String)ts);
						}catch(ParseException ex) {
							throw new JsonDBException(ex,"Cannot convert string to date, {0}",ts);
						}
					}
					addValue(values,name,ts);
				} else {
					// Booleans
					Object bool = rs.get(3);
					if(bool!=null) {
						// Booleans are stored as 1 or 0; any non-zero number reads back as true.
						addValue(values,name,((Number)bool).intValue()!=0); // True is anything different from 0...
					} else {
						// Numbers
						Object number = rs.get(4);
						if(number!=null) {
							addValue(values,name,number);
						} else {
							// Strings
							Object text = rs.get(2);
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
	 * The first value for a name is stored as is; a second turns it into a list, e.g. 5 then 6
	 * gives [5, 6].
	 */
	private static void addValue(Map<String,Object> values, String name, Object value) {
		Object o = values.get(name);
		if(o==null) {
			values.put(name,value);
		} else if(o instanceof List) {
			((List)o).add(value);
		} else {
			List<Object> l = new ArrayList<Object>();
			l.add(o);
			l.add(value);
			values.put(name, l);
		}		
	}

	/** Create entries for all the column values associated to an index row. */
	public static void sqlCreateIndexValueEntry(DocumentImpl doc, int indexRid, Map<String,Object> queryValues) throws JsonException {
		SessionImpl session = doc.getStore().getSession();

		// Save the query values
		String querySql = new StringBuilder("INSERT INTO ")
									.append(SqliteUtils.sqlTableName(doc.getDatabase(), "IDV")) 
									.append(" (RID,FIELD,IDX,FTXT,FNUM,FBOL,FDAT) VALUES(?,?,?,?,?,?,?)")
									.toString();
		SqlStatement qstmt = session.getConnection().prepareStatement(querySql,0);
		try {
			// The same array is reused for every row, so each branch of insertEntry must set all
			// of slots 1 to 6.
			Object[] params = new Object[7]; // Avoid re-allocating the array for every insert
			params[0] = indexRid;
			
			for(Map.Entry<String,Object> e: queryValues.entrySet()) {
				String key = e.getKey();
				Object value = e.getValue();
				// A fresh counter per field, so each field's IDX starts at 0. Lists are expanded
				// element by element; nulls fall into the exception branch.
				insertEntry(doc,qstmt,params,new int[1],key,value);
			}
			// Send the pending data
			qstmt.executeBatchUpdate();
		} finally {
			qstmt.close();
		}
	}
	
	private static void insertEntry(DocumentImpl doc, SqlStatement qstmt, Object[] params, int[] idx, String key, Object value) throws JsonException {
		if(value instanceof String) {
			String str = (String)value;
			// Truncate at max 128 characters
			// TODO: look at the right truncation operation
			if(str.length()>128) {
				// Strings longer than 128 characters are cut to their first 128.
				str = str.substring(0,128);
			}
			
			params[1] = key;
			// The counter is passed as an array so each insert bumps it in place.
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
			params[5] = ((Boolean)value).booleanValue()?1:0;
			params[6] = SqlStatement.NullParameter.NULL_DATE;
			qstmt.addBatchUpdate(params);
			
		} else if(value instanceof Date) {
			GregorianCalendar cal = new GregorianCalendar(doc.getDatabase().getJavaTimeZone());
			cal.setTimeInMillis(((Date)value).getTime());
			
			params[1] = key;
			params[2] = idx[0]++;
			// Also save the date as an ISO string, in case a we query on it BUT the date search does not work as we are searching on a field that does not match the type
			params[3] = DateTimeISO8601.formatISO8601(cal.getTimeInMillis());
			params[4] = SqlStatement.NullParameter.NULL_DOUBLE;
			params[5] = SqlStatement.NullParameter.NULL_INT;
			params[6] = cal;
			qstmt.addBatchUpdate(params);
			
		} else if(value instanceof List) {
			for(Object o: (List<?>)value) {
				insertEntry(doc,qstmt,params,idx,key,o);
			}
		} else {
			throw new JsonException(null,"Unknow path value of type {0}, value {1}",
					value!=null?value.getClass().toString():"null",
					value
					);
		}		
	}
	
}
