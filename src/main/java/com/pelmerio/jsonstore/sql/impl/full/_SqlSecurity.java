package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Base;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.jsonstore.sql.security.SecurityEntryImpl;
import com.pelmerio.jsonstore.sql.security.SqlQuerySecurity;
import com.pelmerio.rdbc.SqlStatement;
import com.pelmerio.sql.sqlbuilder.QBCond;
import com.pelmerio.sql.sqlbuilder.QBTable;
import com.pelmerio.sql.sqlbuilder.SQLDelete;
import com.pelmerio.sql.sqlbuilder.SQLInsert;

import java.util.Map;

/**
 * Database version of the security utilities.
 */
public class _SqlSecurity extends SqlQuerySecurity {

	/**
	 * Return the SQL query condition used to check if the current user has access
	 * to a given table, within a given store.
	 * @param database the JSON database
	 * @param store the store id
	 * @param table the table to secure
	 * @return an SQL query condition to be added to a generated query
	 * @throws JsonException in case of error
	 */
	public static QBCond sqlAccessCondition(DatabaseImpl database, String store, QBTable table) throws JsonException {
		return sqlAccessCondition(database, store, table, false);
	}
	/**
	 * Return the SQL query condition used to check if the current user has access
	 * to a given table, within a given store.
	 * @param database the JSON database
	 * @param store the store id
	 * @param table the table to secure
	 * @param forWriting whether the access is for writing
	 * @return an SQL query condition to be added to a generated query
	 * @throws JsonException in case of error
	 */
	public static QBCond sqlAccessCondition(DatabaseImpl database, String store, QBTable table, boolean forWriting) throws JsonException {
		// The raw SQL fragment uses the alias when one is set, so the condition matches the alias
		// used in the enclosing query.
		String sql = sqlAccessCondition(database,store,table.getAliasOrName(),forWriting);
		if(StringUtil.isNotEmpty(sql)) {
			// Null is returned when no access condition applies, and callers must handle that.
			return new QBCond.Raw(sql);
		} else {
			return null;
		}
	}


	
	/**
	 * Save the security entry fields for an Sql document.
	 * @param store the store
	 * @param docId the document id
	 * @param entries the security entries
	 * @param newDocument whether this is a newly created document
	 */
	public static void sqlSaveSecurityFields(StoreImpl store,int docId,SecurityEntryImpl entries,boolean newDocument) throws JsonException {
		int docSecurity = entries.getDocumentSecurity();
		// DOCSEC_INCLUDE selects the SEC table; DOCSEC_EXCLUDE selects SED. Both may be set.
		if((docSecurity & Base.DOCSEC_INCLUDE) !=0) {
			String tableName = SqlUtils.sqlTableName(store.getDatabase(),"SEC");
			// The last argument (include=true) makes SEC always receive at least one row.
			sqlSaveSecurityFields(store.getSession(),tableName, docId, entries.getSec(), newDocument, true);
		}
		if((docSecurity & Base.DOCSEC_EXCLUDE) !=0) {
			String tableName = SqlUtils.sqlTableName(store.getDatabase(),"SED");
			sqlSaveSecurityFields(store.getSession(),tableName, docId, entries.getSed(), newDocument, false);
		}
	}
	private static void sqlSaveSecurityFields(SessionImpl session,String tableName,int docId,Map<String,Integer> map, boolean newDocument,boolean include) throws JsonException {
		// An existing document has its old rows deleted first, so a save replaces the entries
		// rather than adding to them. New documents skip the delete.
		if(!newDocument) {
			SQLDelete delete = new SQLDelete(tableName);
			delete.addCond(new QBCond.Eq(delete.getTable().getField("DOCID"), '?'));
			String sql = _SqlUtils.generateDelete(session.getSqlContext(),delete);
			session.getConnection().executeUpdate(sql, docId);
		}
		
		boolean hasEntries = (map!=null && !map.isEmpty());
		// With no entries, SED gets no row at all, while SEC gets the '*' entry below.
		if(hasEntries || include) {
			SQLInsert insert = new SQLInsert(tableName,true);
			insert.addColumn("DOCID");
			insert.addColumn("ENTRY");
			insert.addColumn("RDONLY");
			String sql = _SqlUtils.generateInsert(session.getSqlContext(),insert);
			SqlStatement qstmt = session.getConnection().prepareStatement(sql,0);
			try {
				if(hasEntries) {
					for(Map.Entry<String, Integer> entry : map.entrySet()) {
						// The Integer value is narrowed to a short for RDONLY; a null value would
						// throw here.
						qstmt.addBatchUpdate(docId, entry.getKey(), entry.getValue().shortValue());
					}
				} else {
					// Need to add the '*' pattern, anyone can access the doc
					qstmt.addBatchUpdate(docId, "*", 0);
				}
				qstmt.executeBatchUpdate();
			} finally {
				qstmt.close();
			}
		}
	}
}
