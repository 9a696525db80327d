/*
 * Maintains the per-document tag table and reads a tag cloud from it. Saving replaces a document's
 * tag rows with the strings in its "_tags" array. Reading counts rows per tag and keeps the most
 * frequent ones. It can reorder them by name, then scales each count to a 0–100 weight against the
 * largest count. Both methods run their SQL on the store session's connection.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.rdbc.SqlResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class _SqlTags {

	/**
	 * Returns a JsonArray of objects holding name, count and weight; counts are stored as doubles
	 * and read back as ints for the weight step.
	 */
	public static Object sqlReadTags(StoreImpl store, int maxTags, boolean sortByName) throws JsonException {
		List<JsonObject> values = new ArrayList<JsonObject>();
		
		DatabaseImpl database = store.getDatabase();
		String sql = "SELECT T.TAG, count(T.TAG) C FROM "+SqliteUtils.sqlTableName(database, "TAG")+" T";
		// With document reader security on, tags are joined to their documents so that only tags
		// on documents the user may read are counted.
		if(database.hasDocumentReaderSecurity()) {
			sql += " INNER JOIN "+SqliteUtils.sqlTableName(database, "DOC")+" D ON T.DOCID==D.DOCID";
			sql = _SqlSecurity.sqlAppendAccessCondition(sql, database, store.getId(), "D");
		}
		// The most frequent tags come first, so the LIMIT keeps the top maxTags; the offset is
		// always bound to 0.
		sql += " GROUP BY T.TAG ORDER BY C DESC LIMIT ? OFFSET ?";
		
		int maxWeight = 0;
		Map<String,Integer> words = new HashMap<String,Integer>();
		
		SqlResultSet rs = store.getSession().getConnection().executeQuery(sql, new Object[]{maxTags,0});
		try {
			// The loop bound repeats the LIMIT. Because rows arrive by descending count, maxWeight
			// ends as the first row's count.
			for(int i=0; i<maxTags; i++) {
				if(!rs.next()) break;
				JsonObject entry = new JsonObject();
				
				String tag = rs.getString(1);
				int count = rs.getInt(2); 
				maxWeight = Math.max(count, maxWeight);
			
				entry.put("name", tag);
				entry.put("count", (double)count);
				values.add(entry);
			}
		} finally {
			rs.close();
		}
		
		// Sorting by name happens after the top tags are chosen, so it reorders them without
		// changing which ones are returned; the comparison ignores case.
		if(sortByName) {
			Collections.sort(values, new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject o1, JsonObject o2) {
					String name1 = o1.getString("name");
					String name2 = o2.getString("name");
					return name1.compareToIgnoreCase(name2);
				}
			});
		}
		// Compute the weight - pretty straight forward for the moment
		int s = values.size();
		for(int i=0; i<s; i++) {
			JsonObject entry = values.get(i);
			int count = entry.getInt("count");
			// Widened to long so 100*count cannot overflow. For example, count 7 with maxWeight 28
			// gives 700/28 = 25, and the most frequent tag always gets 100.
			int weight = (int)(100*(long)count/maxWeight);
			entry.put("weight", (double)weight);
		}
		
		JsonArray array = new JsonArray();
		s = values.size();
		for(int i=0; i<s; i++) {
			array.put(values.get(i));
		}
		return array;
	}
	
	public static void sqlSaveTagsField(StoreImpl store, int docId, Object jsonDocument) throws JsonException {
		SessionImpl session = store.getSession();
		
		String tableName = SqliteUtils.sqlTableName(store.getDatabase(), "TAG");
		
		// Old rows are deleted first so saving replaces the tag set; a document that is not a
		// JsonObject, or has no "_tags", ends with no tags.
		String sql = "DELETE FROM "+tableName+" WHERE DOCID=?";
		session.getConnection().executeUpdate(sql,new Object[]{docId});

		// Insert all the tags
		if(jsonDocument instanceof JsonObject) {
			JsonArray tags = ((JsonObject)jsonDocument).getArray("_tags");
			if(tags!=null) {
				sql = "INSERT INTO "+tableName+" (DOCID,TAG) VALUES(?,?)";
				int length = tags.length();
				for(int i=0; i<length; i++) {
					String tag = tags.getString(i);
					// Null or empty tag strings are skipped.
					if(StringUtil.isNotEmpty(tag)) {
						session.getConnection().executeUpdate(sql,new Object[]{docId,tag});
					}
				}
			}
		}
	}
	
}
