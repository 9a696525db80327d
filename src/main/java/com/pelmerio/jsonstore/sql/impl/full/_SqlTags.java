/*
 * Builds tag clouds and stores the tags of a document. Reading counts tag rows grouped by tag,
 * ordered by count descending, optionally joined to the document table under reader security. It
 * then keeps up to maxTags entries, optionally sorts them by name, and adds a weight from 0 to 100
 * relative to the largest count. Saving first deletes all tag rows of the document, then inserts
 * one row per distinct non-empty string in the document's _tags array. The tag select is generated
 * anew on every call and is not cached.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.util.QuickSort;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.sql.sqlbuilder.QBCond;
import com.pelmerio.sql.sqlbuilder.QBJoin;
import com.pelmerio.sql.sqlbuilder.QBNamedParam;
import com.pelmerio.sql.sqlbuilder.QBOrder;
import com.pelmerio.sql.sqlbuilder.QBTable;
import com.pelmerio.sql.sqlbuilder.SQLDelete;
import com.pelmerio.sql.sqlbuilder.SQLInsert;
import com.pelmerio.sql.sqlbuilder.SQLSelect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Database version of the tags utilities.
 */
public class _SqlTags {
	/**
	 * Read the tag cloud information by querying the tables.
	 * @param store the JSON store
	 * @param maxTags maximum number of tags to read
	 * @param sortByName whether the result is sorted by name
	 * @return an array of JSON object containing all the information
	 * @throws JsonException in case of error 
	 */
	public static Object sqlReadTags(StoreImpl store,int maxTags, boolean sortByName) throws JsonException {
		SessionImpl session = store.getSession();
		JsonFactory factory = session.getJsonFactory();
		List<Object> values = new ArrayList<Object>();
		String sql = composeSelectTags(store,maxTags);
		Map<String, Object> params = new HashMap<String, Object>();
		// Both named parameters are always supplied, since the statement may reference limit,
		// offset and limit, or neither, depending on the driver's limit support.
		params.put("offset", 0);
		params.put("limit", maxTags);
		int maxWeight = 0;
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql,params);
		try {
			// The loop also stops at maxTags, which caps the result when the driver supports no
			// limit clause and the query returns every tag.
			for(int i=0; i<maxTags;i++) {
				if(!rs.next()) break;
				Object entry = factory.createObject();
				String tag = rs.getString(1);
				int count = rs.getInt(2);
				if(count>maxWeight) {
					maxWeight = count;
				}
				factory.setProperty(entry,"name",tag);
				// Counts are stored as doubles, the number type the JSON factory uses; the weight
				// pass reads them back through Number.
				factory.setProperty(entry,"count",(double)count);
				values.add(entry);
			}
		} finally {
			rs.close();
		}
		if(sortByName) {
			// Sort the entries
			new QuickSort.JavaList(values) {
				@Override
				public int compare(Object o1, Object o2) {
					try {
						String name1 = (String)factory.getProperty(o1, "name");
						String name2 = (String)factory.getProperty(o2, "name");
						return name1.compareToIgnoreCase(name2);
					} catch(Exception ex) {
						// compare cannot throw the factory's checked exception, so it is wrapped
						// in an unchecked one.
						throw new IllegalStateException(ex);
					}
				}
			}.sort();
		}
		// Recompute the weights
		int size = values.size();
		for(int i=0; i<size; i++) {
			Object entry = factory.getArrayItem(values,i);
			int count = ((Number)factory.getProperty(entry,"count")).intValue();
			// The weight scales the count against the largest count, using long arithmetic. With
			// counts 12 and 3, maxWeight is 12, so the weights are 100 and 25.
			int weight = (int)( (count*100L)/maxWeight );
			factory.setProperty(entry,"weight",(double)weight);
		}
		
		// Copy the entries to a new JSON array
		Object array = factory.createArray();
		for(int i=0, l=values.size(); i<l; i++) {
			factory.addArrayItem(array,values.get(i));
		}
		return array;
	}
	
	private static String composeSelectTags(StoreImpl store, int maxTags) throws JsonException {
		SessionImpl session = store.getSession();
		SQLSelect select = new SQLSelect();
		QBTable tagsTable = select.addTable(SqlUtils.getTagsTableName(store.getDatabase()),"T");
		select.addField(tagsTable.getField("TAG"));
		// The count formula gets the alias C, which the descending ORDER BY uses to put the most
		// used tags first.
		select.addFormula("count(T.TAG)","C");
		// Apply the reader security by joining the document table
		if(store.getDatabase().hasDocumentReaderSecurity()) {
			QBTable mainTable = select.createTable(SqlUtils.getDocumentTableName(store.getDatabase()),"D");
			QBCond secCond = _SqlSecurity.sqlAccessCondition(store.getDatabase(), store.getId(), mainTable);
			select.addCond(secCond);
			
			select.addJoin(mainTable, QBJoin.Type.INNER, tagsTable.getField("DOCID"), mainTable.getField("DOCID"));
		}
		select.addOrderBy("C", QBOrder.Direction.DESCENDING);
		select.addGroupBy(tagsTable.getField("TAG"));
		SqlContext driver = session.getSqlContext();
		// LIMITONLY and OFFSETLIMIT bind the limit as named parameters, while LIMITONLY_STATIC
		// writes maxTags into the SQL text; other kinds add no limit, and the read loop does the
		// capping.
		switch(driver.getDbDriver().getSelectLimitSupport()) {
		case LIMITONLY: select.setLimit(new QBNamedParam("limit")); break;
		case LIMITONLY_STATIC: select.setLimit(maxTags); break;
		case OFFSETLIMIT: {
			select.setOffset(new QBNamedParam("offset"));
			select.setLimit(new QBNamedParam("limit"));
			break;
		}
		default: break;
		}
		return _SqlUtils.generateSelect(session.getSqlContext(),select);
	}

	/**
	 * Save the tags fields for an Sql document.
	 * @param store the store
	 * @param docId the document id
	 * @param jsonDocument the JSON document
	 */
	public static void sqlSaveTagsField(StoreImpl store,int docId,Object jsonDocument) throws JsonException {
		SessionImpl session = store.getSession();
		String tableName = SqlUtils.getTagsTableName(store.getDatabase());
		
		SQLDelete delete = new SQLDelete(tableName);
		delete.addCond(new QBCond.Eq(delete.getTable().getField("DOCID"), '?'));
		String sql = _SqlUtils.generateDelete(session.getSqlContext(),delete);
		// Every existing tag row of the document is removed first, so saving replaces the tags; a
		// document without a _tags array ends up with none.
		session.getConnection().executeUpdate(sql, docId);

		JsonFactory factory = store.getSession().getJsonFactory();
		if(factory.isObject(jsonDocument)) {
			Object tags = factory.getProperty(jsonDocument,"_tags");
			if(factory.isArray(tags)) {
				SQLInsert insert = new SQLInsert(tableName,true);
				insert.addColumn("DOCID");
				insert.addColumn("TAG");
				String sql1 = _SqlUtils.generateInsert(session.getSqlContext(),insert);

				// A set removes duplicates: for _tags ["a","a","","b"] only "a" and "b" are
				// inserted, since empty strings and non-string items are skipped.
				Set<String> allTags = new HashSet<String>();
				int count = factory.getArrayCount(tags);
				for(int i=0; i<count; i++) {
					Object tag = factory.getArrayItem(tags,i);
					if((tag instanceof String) && StringUtil.isNotEmpty((String)tag)) {
						allTags.add((String)tag);
					}
				}
				for(String tag : allTags) {
					// Each tag is inserted with its own executeUpdate rather than in a batch,
					// binding the document id and the tag.
					session.getConnection().executeUpdate(sql1, docId, tag);
				}
			}
		}
	}

}
