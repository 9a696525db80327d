/*
 * Represents one entry of a cursor result, holding the row metadata read by the search (ids,
 * dates, users, hierarchy level, read flags) and leaving the key and JSON value to subclasses.
 * DocumentRecord and IndexRecord differ only in where the JSON comes from, and both treat a docId
 * of 0 as a category. An entry can serialize itself either into a JsonObject or straight to a
 * JsonWriter under the same property rules. It can also load its full DocumentImpl lazily, read
 * typed fields from its JSON and run the sub-queries declared on its cursor. Query field values
 * are read from SQL on first use and cached per entry.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.commons.util.NotImplementedException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Base;
import com.pelmerio.jsonstore.Cursor;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.UrlBuilder;
import com.pelmerio.jsonstore.callback.CursorEntry;
import com.pelmerio.jsonstore.callback.CursorHandler;
import com.pelmerio.jsonstore.meta._Field;
import com.pelmerio.jsonstore.query.nodes.QueryFieldDocument;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

public abstract class CursorEntryImpl implements CursorEntry, QueryFieldDocument {
	
	CursorImpl	cursor;
	/**
	 * Index row id; 0 means no index row, so getQueryFieldValue then skips index query fields.
	 */
	int		rid;
	int		position;
	int		docId;
	String	storeId;
	String	unid;
	Date	cdate;
	String	cuser;
	Date	mdate;
	String	muser;
	Date	udate;
	String	parentUnid;
	int		hierarchicalLevel;
	boolean	read;
	boolean	readOnly;
	/**
	 * When empty, loadDocument asks the store for the document; otherwise it rebuilds the document
	 * from this entry's fields.
	 */
	String	repId;
	int		seqId;
	int		updId;
	String	changes;
	
	/**
	 * Cache filled by the first loadDocument call.
	 */
	DocumentImpl document;	
	/**
	 * Query field maps, each read from SQL at most once per entry.
	 */
	Map<String,Object> docQueryfields;
	Map<String,Object> idxQueryfields;
	
	CursorEntryImpl(CursorImpl cursor, int rid, int position, int docId, String storeId, String unid, Date cdate, String cuser, Date mdate, String muser, Date udate, String repId, int seqId, int updId, String changes, String parentUnid, int hierarchicalLevel, boolean read, boolean readOnly) {
		this.rid = rid;
		this.cursor = cursor;
		this.position = position;
		this.docId = docId;
		this.storeId = storeId;
		this.unid = unid;
		this.cdate = cdate;
		this.cuser = cuser;
		this.mdate = mdate;
		this.muser = muser;
		this.udate = udate;
		this.repId = repId;
		this.seqId = seqId;
		this.updId = updId;
		this.changes = changes;
		// A null parent unid is kept as an empty string, so getParentUnid never returns null and
		// the serializers omit the property.
		this.parentUnid = parentUnid!=null ? parentUnid : "";
		this.hierarchicalLevel = hierarchicalLevel;
		this.read = read;
		this.readOnly = readOnly;
	}
	
	@Override
	public String toString() {
		// A JsonException is turned into its own text rather than thrown.
		try {
			Object v = getJson();
			if(v==null) {
				return null;
			}
			return v.toString();
		} catch(JsonException ex) {
			return ex.toString();
		}
	}

	@Override
	public int getDocId() {
		return docId;
	}
	@Override
	public SessionImpl getSession() throws JsonException {
		return getCursor().getSession();
	}
	@Override
	public DatabaseImpl getDatabase() throws JsonException {
		return getCursor().getDatabase();
	}
	@Override
	public StoreImpl getStore() throws JsonException {
		// The store is looked up by id on every call.
		return getDatabase().getStore(storeId);
	}
	@Override
	public CursorImpl getCursor() throws JsonException {
		return cursor;
	}
	public int getPosition() throws JsonException {
		return position;
	}
	public abstract Object getKey() throws JsonException;
	public abstract Object getJson() throws JsonException;
	/**
	 * No full-text rank by default; a value of 0 makes both serializers omit ftRank.
	 */
	public double getFtRank() throws JsonException {
		return 0;
	}
	
	//
	// Categories, based on the document key
	//
	public abstract boolean isCategory() throws JsonException;
	public int getCategoryCount() throws JsonException {
		// For a category, hierarchicalLevel holds the category depth; a document reports 0 here.
		return isCategory() ? hierarchicalLevel : 0;
	}
	
	// N.B. read and readOnly are returned as they were read from the search
	public boolean isRead() throws JsonException{
		return read;
	}
	public boolean isReadOnly() throws JsonException{
		return readOnly;
	}
	
	@Override
	public int getIndentLevel() throws JsonException{
		// A category indents by its depth minus one, so a depth-1 category gets 0. A document sits
		// below all of the cursor's category levels: with _categoryStart 0, _categoryCount 2 and
		// level 1, the indent is 3.
		if(isCategory()){
			return getCategoryCount() - 1;
		}else{
			int catIndent = cursor._categoryStart + cursor._categoryCount;
			return catIndent + getHierarchicalLevel();
		}
	}
	
	@Override
	public DocumentImpl loadDocument() throws JsonException {
		return loadDocument(0);
	}
	
	@Override
	public DocumentImpl loadDocument(int options) throws JsonException {
		// Only the first call builds the document; options passed on later calls have no effect.
		if(document==null) {
			if(StringUtil.isEmpty(repId)) {
				// The store load receives the options itself, including the event and metadata
				// flags.
				document = getStore().getDocument(docId,options);
			} else {
				// Unless DOCUMENT_NOEVENT is set, the query event fires before the document is
				// built and the post-load event fires after it, with the metadata field added in
				// between when DOCUMENT_METADATA is set.
				if((options & Base.DOCUMENT_NOEVENT)==0) {
					getDatabase().queryLoadDocument(getStore(), unid);
				}
				
				// Built from the entry's own fields and current JSON, with no further SQL read.
				document = new DocumentImpl(
						getStore(),docId,unid,repId,seqId,updId,
						cdate,cuser,mdate,muser,udate, 
						getJson(), changes);

				if((options & Base.DOCUMENT_METADATA)!=0) {
					document.addMetaDataField();
				}
				
				if((options & Base.DOCUMENT_NOEVENT)==0) {
					getDatabase().postLoadDocument(document);
				}
			}
		}
		return document;
	}

	@Override
	public String getStoreId() throws JsonException {
		return this.storeId;
	}
	@Override
	public String getUnid() throws JsonException {
		return this.unid;
	}
	public String getParentUnid() throws JsonException {
		return this.parentUnid;
	}
	public int getHierarchicalLevel() throws JsonException {
		if(isCategory()){
			// A category reports level 0 here, even though the field holds its depth.
			return 0;
		}
		return this.hierarchicalLevel;
	}
	public Date getCreationDate() throws JsonException {
		return this.cdate;
	}
	public String getCreationUser() throws JsonException {
		return this.cuser;
	}
	public Date getLastModificationDate() throws JsonException {
		return this.mdate;
	}
	public String getLastModificationUser() throws JsonException {
		return this.muser;
	}
	public Date getUpdateDate() throws JsonException {
		return this.udate;
	}
	
	public abstract void setValue(Object value) throws JsonException;
	
	@Override
	public JsonObject createJsonEntry() throws JsonException {
		// Only position is always written; other properties appear only when present or non-zero,
		// and flags only when true. writeEntryProperties must keep the same rules and order.
		// Example: a category of depth 2 yields category true, categoryCount 2 and indentLevel 1,
		// but no hierarchicalLevel.
		JsonObject o = new JsonObject();
		o.put("position", getPosition());
		String storeId = getStoreId();
		if(StringUtil.isNotEmpty(storeId)) {
			o.put("storeId", storeId);
		}
		int id = getDocId();
		if(id!=0) {
			o.put("id", id);
		}
		String unid = getUnid();
		if(StringUtil.isNotEmpty(unid)) {
			o.put("unid", unid);
		}
		String parentUnid = getParentUnid();
		if(StringUtil.isNotEmpty(parentUnid)) {
			o.put("parentUnid", parentUnid);
		}
		Object key = getKey();
		if(key!=null) {
			o.put("key", key);
		}
		Object value = getJson();
		if(value!=null) {
			o.put("json", value);
		}
		double ftRank = getFtRank();
		if(ftRank!=0) {
			o.put("ftRank", ftRank);
		}
		int hlevel = getHierarchicalLevel();
		if(hlevel>0) {
			o.put("hierarchicalLevel", hlevel);
		}
		if(isCategory()) {
			o.put("category", true);
			o.put("categoryCount", getCategoryCount());
		}
		if(isRead()) {
			o.put("read", true);
		}
		if(isReadOnly()) {
			o.put("readOnly", true);
		}
		int indentLevel = getIndentLevel();
		if(indentLevel>0) {
			o.put("indentLevel", indentLevel);
		}
		
		// Dates
		Date cdate = getCreationDate();
		if(cdate!=null) {
			// Dates are written as epoch milliseconds.
			o.put("cdate", cdate.getTime());
		}
		String cuser = getCreationUser();
		if(cuser!=null) {
			o.put("cuser", cuser);
		}
		Date mdate = getLastModificationDate();
		if(mdate!=null) {
			o.put("mdate", mdate.getTime());
		};
		String muser = getLastModificationUser();
		if(muser!=null) {
			o.put("muser", muser);
		}
		Date udate = getUpdateDate();
		if(udate!=null) {
			o.put("udate", udate.getTime());
		}

		// Handle the subqueries
		if(getCursor()._subQueries!=null) {
			// Each sub-query becomes an array property under its own name, holding createJsonEntry
			// of every entry passed to the handler.
			Cursor.SubQuery[] sqs = getCursor()._subQueries;
			for(int i=0; i<sqs.length; i++) {
				final JsonArray a = new JsonArray();
				findSubQueryEntries(sqs[i], new CursorHandler() {
					@Override
					public boolean handle(CursorEntry entry) throws JsonException {
						a.add(entry.createJsonEntry());
						return true;
					}
				});
				o.put(sqs[i].getName(), a);
			}
		}
		
		return o;
	}

	public void writeEntryProperties(JsonWriter jw) throws JsonException {
		// Writes the same properties as createJsonEntry straight to the writer; sub-query children
		// are still built as JsonObjects and written as one array per sub-query. An IOException
		// from the writer is wrapped in JsonDBException.
		try {
			jw.outIntProperty("position", getPosition());
			
			String storeId = getStoreId();
			if(StringUtil.isNotEmpty(storeId)) {
				jw.outStringProperty("storeId", storeId);
			}
			int id = getDocId();
			if(id!=0) {
				jw.outIntProperty("id", id);
			}
			String unid = getUnid();
			if(StringUtil.isNotEmpty(unid)) {
				jw.outStringProperty("unid", unid);
			}
			String parentUnid = getParentUnid();
			if(StringUtil.isNotEmpty(parentUnid)) {
				jw.outStringProperty("parentUnid", parentUnid);
			}
			Object key = getKey();
			if(key!=null) {
				jw.outProperty("key", key);
			}
			Object value = getJson();
			if(value!=null) {
				jw.outProperty("json", value);
			}
			double ftRank = getFtRank();
			if(ftRank!=0) {
				jw.outNumberProperty("ftRank", ftRank);
			}
			int hlevel = getHierarchicalLevel();
			if(hlevel>0) {
				jw.outIntProperty("hierarchicalLevel", hlevel);
			}
			if(isCategory()) {
				jw.outBooleanProperty("category", true);
				jw.outIntProperty("categoryCount", getCategoryCount());
			}
			if(isRead()) {
				jw.outBooleanProperty("read", true);
			}
			if(isReadOnly()) {
				jw.outBooleanProperty("readOnly", true);
			}
			int indentLevel = getIndentLevel();
			if(indentLevel>0) {
				jw.outIntProperty("indentLevel", indentLevel);
			}
			
			// Dates
			Date cdate = getCreationDate();
			if(cdate!=null) {
				jw.outLongProperty("cdate", cdate.getTime());
			}
			String cuser = getCreationUser();
			if(cuser!=null) {
				jw.outStringProperty("cuser", cuser);
			}
			Date mdate = getLastModificationDate();
			if(mdate!=null) {
				jw.outLongProperty("mdate", mdate.getTime());
			};
			String muser = getLastModificationUser();
			if(muser!=null) {
				jw.outStringProperty("muser", muser);
			}
			Date udate = getUpdateDate();
			if(udate!=null) {
				jw.outLongProperty("udate", udate.getTime());
			}
	
			// Handle the subqueries
			if(getCursor()._subQueries!=null) {
				Cursor.SubQuery[] sqs = getCursor()._subQueries;
				for(int i=0; i<sqs.length; i++) {
					final JsonArray a = new JsonArray();
					findSubQueryEntries(sqs[i], new CursorHandler() {
						@Override
						public boolean handle(CursorEntry entry) throws JsonException {
							a.add(entry.createJsonEntry());
							return true;
						}
					});
					jw.outArrayProperty(sqs[i].getName(), a);
				}
			}
		} catch(IOException ex) {
			throw new JsonDBException(ex);
		}
	}
	
    public Object get(String fieldName) throws JsonException {
    	// Only JSON held as a Map is accepted; a missing field gives null and any other JSON value
    	// throws.
    	Object json = getJson();
    	if(json instanceof Map) {
    		return ((Map<?,?>)json).get( fieldName );
    	}
		throw new JsonDBException(null,"The JSON data is not an object");
    }
    public String getString(String fieldName) throws JsonException {
    	// A value that is not a String gives null rather than being converted.
    	Object v = get(fieldName);
    	if(v instanceof String) {
    		return (String)v;
    	}
    	return null;
    }
    public int getInt(String fieldName) throws JsonException {
    	// Numbers go through double and are cast, so 12.9 gives 12; a missing or non-numeric field
    	// gives 0.
    	Object v = get(fieldName);
    	if(v instanceof Number) {
    		double d = ((Number)v).doubleValue();
    		return (int)d;
    	}
    	return 0;
    }
    public long getLong(String fieldName) throws JsonException {
    	// Cast from double as in getInt; a missing or non-numeric field gives 0.
    	Object v = get(fieldName);
    	if(v instanceof Number) {
    		double d = ((Number)v).doubleValue();
    		return (long)d;
    	}
    	return 0;
    }
    public double getDouble(String fieldName) throws JsonException {
    	Object v = get(fieldName);
    	if(v instanceof Number) {
    		double d = ((Number)v).doubleValue();
    		return d;
    	}
    	return 0;
    }
    public boolean getBoolean(String fieldName) throws JsonException {
    	// Only a real Boolean counts, so the string "true" gives false.
    	Object v = get(fieldName);
    	if(v instanceof Boolean) {
    		return (Boolean)v;
    	}
    	return false;
    }
    public Date getDate(String fieldName) throws JsonException {
    	// Dates are expected as strings parsed by JsonUtil; a parse failure is wrapped, and a
    	// non-string value gives null.
    	Object v = get(fieldName);
    	if(v instanceof String) {
    		try {
    			Date dt = JsonUtil.stringToDate((String)v);
    			return dt;
			} catch (ParseException ex) {
				throw new JsonDBException(ex);
			}
    	}
    	return null;
    }
    
	public String getDocumentUrl() throws JsonException {
		// Null when the session has no UrlBuilder; getAttachmentUrl below works the same way.
		UrlBuilder b = getSession().getUrlBuilder();
		return b!=null ? b.getDocumentUrl(getDatabase().getId(), getStore().getId(), getUnid(), getDatabase().getInstance().getId()) : null;
	}
	public String getAttachmentUrl(String name) throws JsonException {
		UrlBuilder b = getSession().getUrlBuilder();
		return b!=null ? b.getAttachmentUrl(getDatabase().getId(), getStore().getId(), getUnid(), name, getDatabase().getInstance().getId()) : null;
	}
	
	public int findSubQueryEntries(String name, CursorHandler handler) throws JsonException {
		// An unknown sub-query name runs nothing and returns 0.
		Cursor.SubQuery lk = getCursor().findSubQuery(name);
		if(lk!=null) {
			return findSubQueryEntries(lk, handler);
		}
		return 0;
	}

	public int findSubQueryEntries(Cursor.SubQuery lk, CursorHandler handler) throws JsonException {
		// Type 1 runs the sub-query's cursor filtered to children of this entry, whose parent id
		// is unid, a colon, then storeId, so unid ABC in store main gives ABC:main. Categories get
		// no children. Every other type throws, and the return value is always 0, not a count.
		switch(lk.getType()) {
			case 1: { // Children of this entry =======================
				// Cannot do that for a category...
				if(!isCategory()) {
					String parentId = new StringBuilder(String.valueOf(this.getUnid())).append(':').append(this.getStoreId()).toString();
					// This sets state on the cursor-wide sub-query, so each entry's call
					// overwrites the parent filter and depth offset left by the previous entry.
					lk.getCursor().parentUnid(parentId);
					CursorImpl c = (CursorImpl)lk.getCursor();
					// Child depth starts one below this entry's hierarchical level.
					c._depthOffset = this.hierarchicalLevel+1;
					c.find(handler);
				}
				break;
			}
			case 2: { // Merge children===================================
				throw new NotImplementedException();
			}
			default: {
				throw new JsonException(null, "Unknown sub query type {0}", lk.getType());
			}
		}
		return 0;
	}

	public Object getQueryFieldValue(String fieldName) throws JsonException {
		// Fields defined on the store, or on the database when the cursor has no store, are read
		// through _SqlDocumentValues by docId. Otherwise, for an entry with an index row, they are
		// read through _SqlIndexValues by rid. An unknown field gives null.
		_Field f = cursor._store!=null ? cursor._store._store.getQueryField(fieldName) : cursor._database._database.getQueryField(fieldName);
		if(f!=null) {
			// This is a doc query field
			if(docQueryfields==null) {
				docQueryfields = _SqlDocumentValues.sqlReadDocumentValues(cursor.getDatabase(), docId);	
			}
			return docQueryfields.get(fieldName);
		}
		if(rid!=0) {
			f = cursor._index._index.getQueryField(fieldName);
			if(f!=null) {
				if(idxQueryfields==null) {
					idxQueryfields = _SqlIndexValues.sqlReadIndexValues(cursor.getIndex(), rid);	
				}
				return idxQueryfields.get(fieldName);
			}
		}
		return null;
	}

	// ===============================================================================
	// Selection results: documents
	// ===============================================================================
	
	static class DocumentRecord extends CursorEntryImpl {
		/**
		 * Row key and the JSON that getJson returns.
		 */
		private Object key;	
		private Object jsonDocument;

		DocumentRecord(CursorImpl cursor, int rid, int position, int docId, Object key, 
			    String storeId, String unid, Date cdate, String cuser, Date mdate, String muser, Date udate, 
			    String repId, int seqId, int updId, String changes,  
			    String parentUnid, 
			    Object jsonDocument, int hierarchicalLevel, boolean read, boolean readOnly) {
			super(cursor,rid,position,docId,storeId,unid,cdate,cuser,mdate,muser,udate,repId,seqId,updId,changes,parentUnid,hierarchicalLevel,read,readOnly);
			this.key = key;
			this.jsonDocument = jsonDocument;
		}

		@Override
		public boolean isCategory() throws JsonException {
			// An entry without a document is a category
			if(getDocId()==0) {
				return true;
			}
			return false;
		}
		
		@Override
		public Object getKey() throws JsonException {
			return key;
		}
		@Override
		public Object getJson() throws JsonException {
			return jsonDocument;
		}
		
		@Override
		public void setValue(Object value) throws JsonException {
			// Replaces the JSON used by getJson, get and the serializers; a document already
			// loaded keeps the old value.
			jsonDocument = value;
		}
	}
	
	// ===============================================================================
	// Selection results: index entries
	// ===============================================================================
	
	static class IndexRecord extends CursorEntryImpl {
		private Object key;	
		/**
		 * The index entry's value, returned as this entry's JSON.
		 */
		private Object value;

		IndexRecord(CursorImpl cursor, int rid, int position, int docId, Object key, Object value,
			    String storeId, String unid, Date cdate, String cuser, Date mdate, String muser, Date udate, 
			    String repId, int seqId, int updId, String changes,  
			    String parentUnid, 
			    int hierarchicalLevel, boolean read, boolean readOnly) {
			super(cursor,rid,position,docId,storeId,unid,cdate,cuser,mdate,muser,udate,repId,seqId,updId,changes,parentUnid,hierarchicalLevel,read,readOnly);
			this.key = key;
			this.value = value;
		}

		@Override
		public boolean isCategory() throws JsonException {
			// An entry without a document is a category
			if(getDocId()==0) {
				return true;
			}
			return false;
		}
		
		@Override
		public Object getKey() throws JsonException {
			return key;
		}
		@Override
		public Object getJson() throws JsonException {
			return value;
		}
		
		@Override
		public void setValue(Object value) throws JsonException {
			// Same effect as DocumentRecord.setValue, applied to the index value.
			this.value = value;
		}
	}
}
