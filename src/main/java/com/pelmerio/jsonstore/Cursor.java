package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.callback.CursorEntry;
import com.pelmerio.jsonstore.callback.CursorHandler;
import com.pelmerio.jsonstore.callback.DocumentHandler;

import java.util.Map;

/**
 * Pelmerio Database Cursor.
 * <p>
 */
public interface Cursor extends DocumentCollection {

	static final int DEFAULT_LIMIT=1000;
	/**
	 * Depth values for hierarchical(int). HIERARCHY_ALL is Integer.MAX_VALUE, so no finite depth
	 * is larger.
	 */
	static final int HIERARCHY_FLAT=0;
	static final int HIERARCHY_ONE=1;
	static final int HIERARCHY_ALL=Integer.MAX_VALUE;
	/**
	 * DATA_VALUE is 0, which means none of the other DATA_* bits is set; it is not a bit of its
	 * own.
	 */
	static final int DATA_VALUE=0;
	static final int DATA_NOVALUE=0x0010;
	static final int DATA_DOCUMENT=0x0020;
	static final int DATA_CATONLY=0x0040;
	static final int DATA_MODDATES=0x0080;
	static final int DATA_READMARK=0x0100;
	static final int DATA_WRITEACC=0x0200;
	static final int DATA_DOCMETA=0x0400;
	/**
	 * This flag and the ones below sit above the DATA_* bits, so all of them fit together in one
	 * int.
	 */
	static final int HIERARCHY_NOSQL=0x1000;
	
	static final int QUERY_NOSQL=0x4000;	// Force the use of any native query engine
	static final int RANGE_ROOT=0x8000;	// Index value are relative to the root
	static final int TAGS_OR=0x10000;		// Tags are used with an OR condition
	/**
	 * NULLS_FIRST is 0, so it applies whenever neither NULLS_NATURAL nor NULLS_LAST is set.
	 */
	static final int NULLS_NATURAL=0x20000;	// Null values are sorted as DB allows/expect (-infinity or +infinity depending on the SQL implemnentation)
	static final int NULLS_FIRST=0x00000;	// Null values are always first (default)
	static final int NULLS_LAST=0x40000;	// Null values are always last
	
	/**
	 * Flags to change the semantic behavior of linked document stores.
	 */
	static final int LINK_PARENT=0x0001;	// the parent 
	/**
	 * LINK_* reuse 0x0001 and 0x0002 and form their own flag set, separate from the options bits
	 * above.
	 */
	static final int LINK_KEY=0x0002;		// the unique key
	
	/**
	 * Same "*" literal as JsonDBServer.ALL_INSTANCES.
	 */
	String ALL_PARENT="*";
	
	// Separator between an index name and a store name
	char INDEX_STORE_SEP=':';
	
	/**
	 * @return The session associated with this cursor
	 */
	Session getSession() throws JsonException;
	
	/**
	 * @return The database associated with this cursor
	 */
	Database getDatabase() throws JsonException;
	
	/**
	 * @return The store associated with this cursor
	 */
	Store getStore() throws JsonException;
	
	/**
	 * @return The index used by this cursor
	 */
	Index getIndex() throws JsonException;
	
	/**
	 * Create a new cursor based on this one, but targeting a different key.
	 * <p>
	 * Note that {@link #key(Object)} and {@link #partialKey(Object)} have the same meaning.
	 * <p>
	 * @param key the new key
	 * @return A new cursor targeting the specified key
	 */
	Cursor key(Object key) throws JsonException;

	/**
	 * Create a new cursor based on this one, but targeting a different key.
	 * <p>
	 * Note that {@link #key(Object)} and {@link #partialKey(Object)} have the same meaning.
	 * <p>
	 * @param key the new key
	 * @return A new cursor targeting the specified key
	 */
	Cursor partialKey(Object key) throws JsonException;
	
	/**
	 * These return a Cursor for chaining. Keep the returned value, because key(Object) is
	 * documented to build a new cursor rather than change this one.
	 */
	Cursor parentUnid(String parentUnid) throws JsonException;
	
	Cursor parent(Document parent) throws JsonException;
	
	/**
	 * Tags are ANDed by default. Setting TAGS_OR in options(int) combines them with OR instead.
	 */
	Cursor tags(String... tags) throws JsonException;

	Cursor id(int id) throws JsonException;
	
	Cursor unid(String unid) throws JsonException;
	
	Cursor startKey(Object key) throws JsonException;

	Cursor startKey(Object key, boolean exclude) throws JsonException;

	Cursor endKey(Object key) throws JsonException;

	Cursor endKey(Object key, boolean exclude) throws JsonException;
	
	Cursor options(int options) throws JsonException;
	
	/**
	 * depth is a depth such as HIERARCHY_FLAT (0), HIERARCHY_ONE (1) or HIERARCHY_ALL.
	 */
	Cursor hierarchical(int depth) throws JsonException;
	
	Cursor hierarchySources(String... hierarchySources) throws JsonException;
	
	/**
	 * When RANGE_ROOT is set in options, index values are relative to the root.
	 */
	Cursor range(int start, int count) throws JsonException;
	
	/**
	 * Perform a search to feed the cursor.
	 * <p>
	 * The string can contain three types of info:
	 * <ul> 
	 * <li>simple search terms, handled as a full text search</li>
	 * <li>field:value expressions</li>
	 * <li>key:value values expressions, only supported when the database is of type <code>json-direct</code></li>
	 * </ul>
	 * @param search the search query
	 * @return the filtered cursor
	 */
	Cursor ftSearch(String search) throws JsonException;

	/**
	 * Initialize this cursor based on a saved cursor.
	 * <p>The name of the saved cursor is the name of the design JSON object.
	 * @param name the name of a Json saved cursor
	 * @return the saved cursor
	 */
	Cursor load(String name) throws JsonException;
	
	/**
	 * Execute this Query inside the cursor.
	 * <p>
	 * Query can be either a string, an esJsqlQuery or a JSON object that follows the conventions of MongoDB or ElasticSearch.
	 * @param query any query, as a String (ES Query), JSON or an esJsqlQuery
	 * @return this cursor
	 */
	Cursor query(Object query) throws JsonException;
	
	/**
	 * Set the underlying cursor parameters. Parameters are cumulated to already configured parameters.
	 * @param params a JsonObject containing the parameters
	 */
	Cursor params(Map<String,Object> params) throws JsonException;
	
	/**
	 * Set a parameter to this cursor. Parameters are cumulated to already configured parameters.
	 * @param name parameter name
	 * @param value value of the parameter to configure
	 */
	Cursor param(String name, Object value) throws JsonException;

	Cursor orderBy(String... orderby) throws JsonException;

	Cursor categories(int levels) throws JsonException;

	Cursor categories(int levels, int categoryStart) throws JsonException;
	
	/**
	 * Default ordering.
	 */
	Cursor ascending() throws JsonException;

	/**
	 * Descending ordering.
	 */
	Cursor descending() throws JsonException;
	
	/**
	 * Order by FullTextSearch Relevance. 
	 */
	Cursor orderByFtRank() throws JsonException;

	/**
	 * Force the cursor to be an aggregate of the selected rows.
	 * Syntax is:
	 * <pre>
	 *   {
	 *     "$count":1
	 *   }
	 * </pre>
	 * or
	 * <pre>
	 *   { "$sum":1 }
	 * </pre>
	 * or
	 * <code>aggregate("count(1)")</code>
	 * or
	 * <code>aggregate("sum(age) as AgeSum")</code>
	 * 
	 * This only works when using a Json SQL query engine.
	 */
	Cursor aggregate(Object fieldsDesc) throws JsonException;
	
	/**
	 * Force the cursor to have select fields
	 * Syntax is:
	 * <pre>
	 *   {
	 *     "firstName":1,
	 *     "lastName":1, "age":1
	 *   }
	 * </pre>
	 * or
	 * <pre>
	 *   { "_$":1, "lastName":1 }
	 * </pre>
	 * 
	 * To include a field, use a DB name or a $ to extract the name of src in path field (as in {"_$":1})
	 * This only works when using a Json SQL query engine.
	 */
	Cursor extract(Object fieldsDesc) throws JsonException;

	/**
	 * Configure a set of sub-queries in the cursor.
	 * Note: this method is mainly used when compiling a cursor.
	 */
	Cursor subQueries(SubQuery... subQueries) throws JsonException;

	Cursor subQueries(String json) throws JsonException;
	
	/**
	 * Optimized count. Only returns the document count.
	 * It might be possible to count without accessing the document table.
	 * 
	 * @return the number of document
	 * @see #findDocuments(DocumentHandler)
	 */
	@Override
	int count() throws JsonException;
	
	/**
	 * Perform the count with a limitation.
	 * 
	 * @return the number of document
	 * @see #find(CursorHandler)
	 */
	int countWithLimit() throws JsonException;
	
	/**
	 * Read the first value returned by this cursor.
	 * Beware of the performance.
	 * @return the first CursorEntry or null
	 */
	CursorEntry findOne() throws JsonException;
	
	int find(CursorHandler handler) throws JsonException;
	
	/**
	 * Read the first document returned by this cursor.
	 * Beware though of the performance.
	 * @return the first document or null
	 * @see #findDocuments(DocumentHandler)
	 */
	Document findOneDocument() throws JsonException;
	
	/**
	 * Read the first document returned by this cursor.
	 * Beware though of the performance.
	 * @param options compatible options as described in {@link #findDocuments(int, DocumentHandler)}
	 * @return the first document or null
	 * @see #findDocuments(int, DocumentHandler)
	 */
	Document findOneDocument(int options) throws JsonException;
	
	/**
	 * Iterate over the list of documents corresponding to this cursor.
	 * 
	 * If this cursor is hierarchical then the list of documents is the tree.
	 * @return the number of documents
	 * @see #count()
	 */
	@Override
	int findDocuments(DocumentHandler docHandler) throws JsonException;
	
	/**
	 * Iterate over the list of documents corresponding to this cursor configuration
	 * 
	 * @param options Document options
	 * @return the number of documents
	 * @see #count()
	 */
	@Override
	int findDocuments(int options, DocumentHandler docHandler) throws JsonException;
	
	/**
	 * Return the document Ids corresponding to this cursor.
	 * <p>
	 * If this cursor is hierarchical then the list of documents is the tree.
	 * @return a list of Document Ids
	 */
	IdList findIds() throws JsonException;
	
	/**
	 * Get the first reported entry as a JsonObject.
	 * @return a JsonObject
	 */
	Object findOneJson() throws JsonException;
	
	/**
	 * Get all the entries matching this cursor as a JSONArray.
	 * 
	 * The array is either flat or a tree where each entry holds its child entries in "children"
	 * @param hierarchical whether the entries are returned as a tree
	 * @return a JsonArray
	 */
	Object findJson(boolean hierarchical) throws JsonException;
	
	/**
	 * Delete all the documents matching this cursor.
	 * The returning value is the number of document that has been deleted.
	 * Be careful when using it.
	 * @param options delete compatible options
	 * @return the number of documents deleted
	 * @see Database#deleteAllDocuments()
	 */
	int deleteAllDocuments(int options) throws JsonException;
	
	/**
	 * Change the read mark for all the document matching this cursor.
	 * The documents can either be set to read, or unread.
	 * @see Document#isRead()
	 */
	void markAllRead(boolean read) throws JsonException;
	
	/**
	 * Change the read mark for all the document matching this cursor.
	 * The documents can either be set to read, or unread.
	 * @param read true to set the document read, otherwise false
	 * @param user user whose read informations are changed. If null, then the read informations are changed for all the users
	 * @see Document#isRead()
	 */
	void markAllRead(boolean read, String user) throws JsonException;
	
	/**
	 * Convert this cursor to a JSON object.
	 * @return JsonObject describing this cursor
	 */
	Object toJson() throws JsonException;

	/**
	 * Setup this cursor from a JSON description.
	 * Note that this method is mainly used when compiling a cursor.
	 */
	void fromJson(Object json) throws JsonException;
	
	/**
	 * Descriptor of subQueries used by Cursor.  
	 */
	@SuppressWarnings("javadoc")
	public static class SubQuery {
		/**
		 * Plain holder with no checks: every value is stored as given, including null.
		 */
		private String name;
		private Cursor cursor;
		private int type;
		/**
		 * The constructor stores the same array the caller passed, without copying it. Later
		 * changes to that array show through getParams(), and getParams() exposes the stored array
		 * itself.
		 */
		private String[] params;
		
		/**
		 * Calling with no trailing arguments gives an empty array. Passing null explicitly stores
		 * null.
		 */
		public SubQuery(String name, Cursor cursor, int type, String... params) {
			this.name = name;
			this.cursor = cursor;
			this.type = type;
			this.params = params;
		}
		
		public String getName() {
			return name;
		}
		
		public Cursor getCursor() {
			return cursor;
		}
		
		public int getType() {
			return type;
		}
		
		public String[] getParams() {
			return params;
		}
	}
	
}
