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
public class _SqlDocumentValues {
	
	//
	// DOCUMENT QUERY VALUES
	//

	/** Read the query values for a given document */
	public static Map<String,Object> sqlReadDocumentValues(DatabaseImpl database, int docId) throws JsonException {
		// Each row holds one typed value in exactly one of FTXT, FBOL, FNUM or FDAT, and a field
		// with several values spans several rows.
		String sql = new StringBuilder("SELECT FIELD,FTXT,FBOL,FNUM,FDAT FROM ")
				.append(SqliteUtils.sqlTableName(database, "DOV"))
				.append(" WHERE DOCID=?")
				.toString();

		SqlResultSet rs = database.getSession().getConnection().executeQuery(sql, new Object[] {docId});			
		try {
			Map<String,Object> values = new HashMap<String,Object>();
			while(rs.next()) {
				String name = rs.getString(1);
				// Dates....
				Object ts = rs.get(5);
				// Dates are tested first because a date row also fills FTXT with its ISO text;
				// testing text first would return a string.
				if(ts!=null) {
					// The driver may hand FDAT back as text, which is then parsed into a date.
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
						addValue(values,name,((Number)bool).intValue()!=0); // True is anything different from 0...
					} else {
						// Numbers
						Object number = rs.get(4);
						if(number!=null) {
							addValue(values,name,number);
						} else {
							// Strings
							Object text = rs.get(2);
							// A row with every value column null, as written for a null value,
							// adds nothing, so the field is absent from the map.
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
	 * The first value for a name is stored as is; a second turns it into a list, e.g. 'a' then 'b'
	 * gives [a, b]. Row order, not IDX, sets list order.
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

	/** Delete all query values for a given document */
	public static void sqlDocumentValuesDeleteAll(StoreImpl store, int docId) throws JsonException {
		String sql = new StringBuilder("DELETE FROM ")
				.append(SqliteUtils.sqlTableName(store.getDatabase(), "DOV")) 
				.append(" WHERE DOCID=?")
				.toString();
		store.getSession().getConnection().executeUpdate(sql, new Object[] {docId});
	}
	
	/** Create all the entries for a query */
	public static void sqlCreateDocumentValueEntry(DocumentImpl doc, Map<String,Object> queryValues) throws JsonException {
		SessionImpl session = doc.getStore().getSession();

		// Save the query values
		String querySql = new StringBuilder("INSERT INTO ")
									.append(SqliteUtils.sqlTableName(doc.getDatabase(), "DOV")) 
									.append(" (DOCID,FIELD,IDX,FTXT,FNUM,FBOL,FDAT) VALUES(?,?,?,?,?,?,?)")
									.toString();
		SqlStatement qstmt = session.getConnection().prepareStatement(querySql,0);
		try {
			// The same array is reused for every row, so each branch of insertEntry must set all
			// of slots 1 to 6.
			Object[] params = new Object[7]; // Avoid re-allocating the array for every insert
			params[0] = doc.getDocId();
			
			for(Map.Entry<String,Object> e: queryValues.entrySet()) {
				String key = e.getKey();
				Object value = e.getValue();
				// IDX numbers the elements of a list value from 0; a single value always gets 0.
				int idx = 0;
				if(value instanceof List<?>) {
					for(Object v: (List<?>)value) {
						insertEntry(doc,qstmt,params,idx,key,v);
						idx++;
					}
				} else {
					insertEntry(doc,qstmt,params,idx,key,value);
				}
			}
			// Send the pending data
			qstmt.executeBatchUpdate();
		} finally {
			qstmt.close();
		}
	}
	
	private static void insertEntry(DocumentImpl doc, SqlStatement qstmt, Object[] params, int idx, String key, Object value) throws JsonException {
		// Strings longer than 128 characters are cut to their first 128, so the stored text can
		// differ from the document.
		if(value instanceof String) {
			String str = (String)value;
			// Truncate at max 128 characters
			// TODO: look at the right truncation operation
			if(str.length()>128) {
				str = str.substring(0,128);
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
			// Booleans are stored as 1 or 0, and read back as true for any non-zero value.
			params[5] = ((Boolean)value).booleanValue()?1:0;
			params[6] = SqlStatement.NullParameter.NULL_DATE;
			qstmt.addBatchUpdate(params);
			
		} else if(value instanceof Date) {
			// The calendar carries the database time zone, which the driver may use when binding
			// FDAT.
			GregorianCalendar cal = new GregorianCalendar(doc.getDatabase().getJavaTimeZone());
			cal.setTimeInMillis(((Date)value).getTime());
			
			params[1] = key;
			params[2] = idx;
			// Also save the date as an ISO string, in case a we query on it BUT the date search does not work as we are searching on a field that does not match the type
			params[3] = DateTimeISO8601.formatISO8601(cal.getTimeInMillis());
			params[4] = SqlStatement.NullParameter.NULL_DOUBLE;
			params[5] = SqlStatement.NullParameter.NULL_INT;
			params[6] = cal;
			qstmt.addBatchUpdate(params);
			
		} else if(value==null) {
			// Null values are stored as a row with all the value columns set to NULL
			params[1] = key;
			params[2] = idx;
			params[3] = SqlStatement.NullParameter.NULL_VARCHAR;
			params[4] = SqlStatement.NullParameter.NULL_DOUBLE;
			params[5] = SqlStatement.NullParameter.NULL_INT;
			params[6] = SqlStatement.NullParameter.NULL_DATE;
			qstmt.addBatchUpdate(params);			
			
		} else {
			throw new JsonException(null,"Unknow path value of type {0}, value {1}",
					value!=null?value.getClass().toString():"null",
					value
					);
		}		
	}
	
}
