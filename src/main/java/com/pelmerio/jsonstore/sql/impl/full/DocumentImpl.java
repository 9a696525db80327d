/*
 * Holds one document of a store in memory, its JSON data plus meta data such as sequence, update
 * id, dates and users, and writes it to the database on save. Save checks rights and the document
 * lock, builds a _DocumentData, removes the meta field from the data, and in one transaction
 * writes the row and the security fields, rebuilds tags, full text, query values and index
 * entries, and applies pending attachment changes. Attachments are loaded on first use and their
 * changes stay queued in the list until save. Parent and sync master links are kept as system
 * properties of the data and resolved across stores through STORE_UNID_SEP.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.json.jsonpath.JsonPathFactory;
import com.pelmerio.commons.json.query.nodes.FieldNode;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.IdList;
import com.pelmerio.jsonstore.JsonDBAccessException;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.UrlBuilder;
import com.pelmerio.jsonstore.impl._Utils;
import com.pelmerio.jsonstore.meta._Field;
import com.pelmerio.jsonstore.meta._FtSearch;
import com.pelmerio.jsonstore.meta._Index;
import com.pelmerio.jsonstore.meta._Store;
import com.pelmerio.jsonstore.query.DocumentQueryContext;
import com.pelmerio.jsonstore.replication.impl._AttachmentData;
import com.pelmerio.jsonstore.replication.impl._DocumentData;
import com.pelmerio.jsonstore.sql.security.SecurityEntryImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A document of a store. The data stay in memory until save, which writes the document row and
 * recomputes what derives from the data: security entries, tags, query values, index entries
 * and the full text entry. Attachment changes are applied on save as well.
 */
public class DocumentImpl implements Document {

	/**
	 * Owning store; the session, database and definitions used by every other method are reached
	 * through it.
	 */
	StoreImpl store;
	/**
	 * isNewDocument tests this value, and save sets it from the id the create call returns.
	 */
	int docId;				// 0 until the document is saved
	String unid;
	String replicaId;
	/**
	 * Starts at 1 for a new document and goes up by one on each local save.
	 */
	int seqId;
	/**
	 * A fresh value from _Utils.newUpdateId on each local save, so the ETag changes even when
	 * seqId is forced.
	 */
	int updateId;
	Date cdate;
	String cuser;
	Date mdate;
	String muser;
	/**
	 * Set by setData to the save time, also when the meta data come from replication.
	 */
	Date udate;
	/**
	 * Usually a JSON object, but setJson accepts any value, so helpers that read properties check
	 * isObject first.
	 */
	Object json;
	String changes;
	/**
	 * Pending attachment changes live here until applyAttachmentChanges runs during save.
	 */
	List<AttachmentImpl> attachments;	// Loaded on first use

	/**
	 * A new document, not yet saved.
	 */
	DocumentImpl(StoreImpl store, String unid) throws JsonException {
		this.store = store;
		this.unid = unid;
		// A new document starts with an empty object so that set and the system property setters
		// have a target.
		this.json = getJsonFactory().createObject();
	}

	/**
	 * A document read from the database.
	 */
	DocumentImpl(StoreImpl store, int docId, String unid, String replicaId, int seqId, int updateId, Date cdate, String cuser, Date mdate, String muser, Date udate, Object json, String changes) {
		this.store = store;
		this.docId = docId;
		this.unid = unid;
		this.replicaId = replicaId;
		this.seqId = seqId;
		this.updateId = updateId;
		this.cdate = cdate;
		this.cuser = cuser;
		this.mdate = mdate;
		this.muser = muser;
		this.udate = udate;
		this.json = json;
		this.changes = changes;
	}

	@Override
	public String toString() {
		return StringUtil.format("Document {0}, {1}", unid, store);
	}

	@Override
	public SessionImpl getSession() {
		return store.getSession();
	}
	@Override
	public DatabaseImpl getDatabase() {
		return store.getDatabase();
	}
	@Override
	public StoreImpl getStore() {
		return store;
	}
	public JsonFactory getJsonFactory() throws JsonException {
		return getSession().getJsonFactory();
	}

	//========================================================================
	// Properties
	//========================================================================

	@Override
	public int getDocId() {
		return docId;
	}
	@Override
	public String getUnid() {
		return unid;
	}
	@Override
	public String getReplicaId() {
		return replicaId;
	}
	@Override
	public Date getCreationDate() {
		return cdate;
	}
	@Override
	public String getCreationUser() {
		return cuser;
	}
	@Override
	public Date getLastModificationDate() {
		return mdate;
	}
	@Override
	public String getLastModificationUser() {
		return muser;
	}
	@Override
	public Date getUpdateDate() {
		return udate;
	}
	/**
	 * The ETag changes with each save: unid, sequence and update id.
	 */
	@Override
	public String getETag() {
		// Ids are written in base 16: seqId 26 and updateId 255 give "unid-1a-ff"; a null unid
		// shows as "null".
		return new StringBuilder(String.valueOf(unid)).append('-').append(Integer.toString(seqId,16)).append('-').append(Integer.toString(updateId,16)).toString();
	}
	@Override
	public String getChanges() {
		return changes;
	}
	@Override
	public int getSeqId() {
		return seqId;
	}
	@Override
	public int getUpdateId() {
		return updateId;
	}
	@Override
	public boolean isNewDocument() {
		// Only documents read from the database or already saved have a non zero docId.
		return docId==0;
	}

	// Parent and sync master, kept in the system fields of the data as "unid" or "unid:store"

	@Override
	public String getParentUnid() throws JsonException {
		return getSystemString(SYSTEM_PARENTID);
	}
	@Override
	public DocumentImpl setParentUnid(String parentUnid) throws JsonException {
		setSystemString(SYSTEM_PARENTID, parentUnid);
		return this;
	}
	@Override
	public DocumentImpl getParent() throws JsonException {
		return loadRelated(getParentUnid());
	}
	@Override
	public DocumentImpl setParent(Document parent) throws JsonException {
		return setParentUnid(relatedUnid(parent));
	}
	@Override
	public String getSyncMasterUnid() throws JsonException {
		return getSystemString(SYSTEM_SYNCMASTERID);
	}
	@Override
	public DocumentImpl setSyncMasterUnid(String syncMasterUnid) throws JsonException {
		setSystemString(SYSTEM_SYNCMASTERID, syncMasterUnid);
		return this;
	}
	@Override
	public DocumentImpl getSyncMaster() throws JsonException {
		return loadRelated(getSyncMasterUnid());
	}
	@Override
	public DocumentImpl setSyncMaster(Document master) throws JsonException {
		return setSyncMasterUnid(relatedUnid(master));
	}
	/**
	 * The parent reference as kept in a document of the store: the unid alone when the parent is
	 * in the same store, else "unid:parentStore".
	 */
	public static String makeParentUnid(String storeId, String parentStore, String parentUnid) {
		// Example: storeId "a", parentStore "b", parentUnid "X" gives "X" + STORE_UNID_SEP + "b";
		// with parentStore "a" or empty it gives "X".
		if(StringUtil.isEmpty(parentUnid) || StringUtil.isEmpty(parentStore) || StringUtil.equals(storeId, parentStore)) {
			return parentUnid;
		}
		return parentUnid+STORE_UNID_SEP+parentStore;
	}
	private String relatedUnid(Document doc) throws JsonException {
		if(doc==null) {
			return null;
		}
		// A document in this same store is referenced by its bare unid, as makeParentUnid does.
		if(StringUtil.equals(doc.getStore().getId(), store.getId())) {
			return doc.getUnid();
		}
		return doc.getUnid()+STORE_UNID_SEP+doc.getStore().getId();
	}
	/**
	 * Null for no reference or a missing document.
	 */
	private DocumentImpl loadRelated(String ref) throws JsonException {
		if(StringUtil.isEmpty(ref)) {
			return null;
		}
		StoreImpl st = store;
		// The reference is split at the first separator: the part before is the unid, the part
		// after the store id looked up in this database.
		int pos = ref.indexOf(STORE_UNID_SEP);
		if(pos>=0) {
			st = getDatabase().getStore(ref.substring(pos+1));
			ref = ref.substring(0,pos);
		}
		return st.loadDocument(ref, DOCUMENT_NULL);
	}
	private String getSystemString(String name) throws JsonException {
		JsonFactory f = getJsonFactory();
		// Non-object data has no system fields; a stored non-string value comes back through
		// toString.
		if(f.isObject(json)) {
			Object v = f.getProperty(json, name);
			return v!=null ? v.toString() : null;
		}
		return null;
	}
	private void setSystemString(String name, String value) throws JsonException {
		JsonFactory f = getJsonFactory();
		// A null or empty value removes the property instead of storing an empty reference.
		if(StringUtil.isNotEmpty(value)) {
			f.setProperty(json, name, value);
		} else if(f.isObject(json)) {
			f.removeProperty(json, name);
		}
	}

	@Override
	public int childrenCount() throws JsonException {
		// A new document has no row, so no query is run for it.
		return isNewDocument() ? 0 : store.childrenCount(unid);
	}
	@Override
	public IdList getChildren() throws JsonException {
		return store.getChildren(unid);
	}
	@Override
	public IdList getSyncSlaves() throws JsonException {
		return store.getSyncSlaves(unid);
	}

	//========================================================================
	// Security
	//========================================================================

	/**
	 * Read only when the user cannot update documents of the database, or is not a writer of
	 * this document.
	 */
	@Override
	public boolean isReadOnly() throws JsonException {
		DatabaseImpl db = getDatabase();
		if(!db.canUpdateDocument()) {
			return true;
		}
		// Writer security is only consulted when the database enables it, and then reads the
		// security fields of the current data.
		if(db.hasDocumentWriterSecurity()) {
			return SecurityEntryImpl.isReadOnly(db.getDatabaseDef(), json, db.getUserContext());
		}
		return false;
	}
	@Override
	public boolean canUpdateDocument() throws JsonException {
		return !isReadOnly();
	}
	@Override
	public boolean canDeleteDocument() throws JsonException {
		// Deleting needs both the database delete right and write access to this document.
		return getDatabase().canDeleteDocument() && !isReadOnly();
	}

	//========================================================================
	// Save and delete
	//========================================================================

	@Override
	public DocumentImpl save() throws JsonException {
		return save(0);
	}
	@Override
	public DocumentImpl save(int saveFlags) throws JsonException {
		return save(null, saveFlags);
	}

	/**
	 * Saves the document. With data (replication), the meta data are taken from it as they are;
	 * otherwise they are computed for a new version of the document and the rights are checked.
	 */
	public DocumentImpl save(_DocumentData data, int saveFlags) throws JsonException {
		DatabaseImpl db = getDatabase();
		SessionImpl session = getSession();
		boolean isNew = isNewDocument();
		// Rights, the lock and querySaveDocument apply only to local saves; a save with
		// replication data skips all three.
		if(data==null) {
			if(isNew) {
				db.checkCreateDocument();
			} else if(isReadOnly()) {
				throw new JsonDBAccessException(null, "User {0} cannot update {1}", db.getUserContext().getDn(), this);
			}
			// A lock held under another lock user refuses the save; a lock taken by this session's
			// lock user lets it through.
			if(!isNew && db.isDocumentLockEnabled()) {
				String lockUser = db.getDocumentLockUser(docId);
				if(lockUser!=null && !StringUtil.equals(lockUser, session.getLockUser())) {
					throw new JsonDBException(null, "{0} is locked by {1}", this, lockUser);
				}
			}
			db.querySaveDocument(this);
		}
		long now = _Utils.nowTime();
		if(data==null) {
			String user = db.getUserContext().getDn();
			// SAVE_NOTOUCH keeps the previous modification date and user, but seqId still rises,
			// e.g. 4 becomes 5, and a new updateId is drawn. A new document is always touched.
			boolean touch = isNew || (saveFlags & SAVE_NOTOUCH)==0;
			data = new _DocumentData(db.getReplicaId(),
					isNew ? 1 : seqId+1,
					_Utils.newUpdateId(),
					isNew ? now : cdate.getTime(),
					isNew ? user : cuser,
					touch ? now : mdate.getTime(),
					touch ? user : muser,
					_Utils.newChange(changes));
			// Must run before removeMetaDataField below, since it reads the meta field that the
			// removal takes out of the data.
			if((saveFlags & SAVE_FORCEMETA)!=0) {
				forceMetaData(data);
			}
		}
		// The modification time known in memory is handed to the update only for
		// SAVE_CHECKCONFLICT on an existing document; 0 otherwise.
		long checkDate = (!isNew && (saveFlags & SAVE_CHECKCONFLICT)!=0) ? mdate.getTime() : 0;
		// The meta data field is not part of the stored data
		Object meta = removeMetaDataField();
		// Security entries are computed from the data after the meta field is gone and before the
		// transaction starts.
		SecurityEntryImpl secEntries = new SecurityEntryImpl(db.getDatabaseDef(), json);
		// All row writes below commit together; endTransaction in finally also runs when any step
		// throws.
		session.startTransaction();
		try {
			if(isNew) {
				// docId must be set before setData and the entry writes, which key their rows on
				// it.
				this.docId = _SqlDocumentNew.sqlCreateDocument(this, data, now, secEntries);
			} else {
				_SqlDocumentUpdate.sqlUpdateDocument(this, data, now, secEntries, checkDate);
			}
			// Copies the written meta data into the fields, so the in-memory document matches the
			// row and getETag changes.
			setData(data, now);
			_SqlSecurity.sqlSaveSecurityFields(store, docId, secEntries, isNew);
			// All three entry groups are rebuilt; isNew tells updateEntries whether old rows exist
			// to delete.
			updateEntries(isNew, true, true, true);
			// Runs after setData, so attachments without their own data are stamped with the new
			// seqId.
			applyAttachmentChanges();
			// The saving user gets a read mark unless SAVE_NOREAD is set or the user is anonymous.
			if(store.isReadMarkEnabled() && (saveFlags & SAVE_NOREAD)==0 && !db.getUserContext().isAnonymous()) {
				_SqlUser.sqlMarkRead(store, docId, true, db.getUserContext().getDn(), isNew);
			}
			// A successful save releases the document lock unless SAVE_KEEPLOCK asks to keep it.
			if(!isNew && (saveFlags & SAVE_KEEPLOCK)==0 && db.isDocumentLockEnabled()) {
				_SqlDocumentLock.sqlDocumentUnlockById(db, docId);
			}
			session.commitTransaction();
		} finally {
			session.endTransaction();
			// The removed meta object is put back even when the save failed; it is the old object,
			// not one rebuilt from the new meta data.
			if(meta!=null) {
				getJsonFactory().setProperty(json, SYSTEM_META_FIELD, meta);
			}
		}
		// Reached only after commit; an exception in the transaction skips markChanges and the
		// post save hook.
		session.markChanges();
		db.postSaveDocument(this);
		return this;
	}

	/**
	 * Dates arrive as epoch milliseconds and are wrapped in new Date objects.
	 */
	private void setData(_DocumentData data, long now) {
		this.replicaId = data.replicaId;
		this.seqId = data.seqId;
		this.updateId = data.updateId;
		this.cdate = new Date(data.cdate);
		this.cuser = data.cuser;
		this.mdate = new Date(data.mdate);
		this.muser = data.muser;
		this.changes = data.changes;
		this.udate = new Date(now);
	}

	/**
	 * Writes the row again with a new update date, after a change of a dependent document.
	 * TOUCH_INDEXES only recomputes the index entries; TOUCH_DOCUMENT and TOUCH_ALL save the
	 * document, and TOUCH_ALL goes on up to the root parent when rec is true.
	 */
	public void touch(int mode, int saveFlags, boolean rec) throws JsonException {
		// Index entries only, in a transaction of their own; the row, meta data and other entries
		// stay as they are.
		if(mode==_Store.TOUCH_INDEXES) {
			getSession().startTransaction();
			try {
				updateEntries(false, false, false, true);
				getSession().commitTransaction();
			} finally {
				getSession().endTransaction();
			}
		} else if(mode>=_Store.TOUCH_DOCUMENT) {
			save(saveFlags|SAVE_NOREAD);
			// Each parent touches its own parent in turn, so the walk ends at a document without a
			// parent.
			if(mode==_Store.TOUCH_ALL && rec) {
				DocumentImpl parent = getParent();
				if(parent!=null) {
					parent.touch(mode, saveFlags, rec);
				}
			}
		}
	}

	/**
	 * Recomputes what derives from the data after a change of the database definition.
	 */
	public void updateRestruct(boolean updateDocuments, boolean updateFields, boolean updateIndexes) throws JsonException {
		if(updateDocuments) {
			// A full save without changing the modification date or user, which rebuilds every
			// entry group.
			save(null, SAVE_NOTOUCH|SAVE_NOREAD);
		} else {
			// Tags and full text are left as they are; isNew false makes updateEntries delete the
			// old rows first.
			updateEntries(false, false, updateFields, updateIndexes);
		}
	}

	/**
	 * Recomputes the index entries when the social data of the document changed.
	 */
	public void updateSocialIndexes() throws JsonException {
		updateEntries(false, false, false, true);
	}

	/**
	 * Writes the rows computed from the data: tags and full text (docs), query values (fields)
	 * and index entries (indexes). The old rows are removed first for an existing document.
	 */
	void updateEntries(boolean isNew, boolean docs, boolean fields, boolean indexes) throws JsonException {
		// One query context serves every field computed below.
		DocumentQueryContext ctx = new DocumentQueryContext(this);
		if(docs) {
			if(store.isTaggingEnabled()) {
				_SqlTags.sqlSaveTagsField(store, docId, json);
			}
			if(store.isFtSearchEnabled()) {
				_FtSearch ftDef = store._store.getFtSearch();
				// Old full text rows are deleted only for an existing document, since a new one
				// has none.
				if(!isNew) {
					_SqlFtSearch.sqlFtSearchDeleteDocId(store, ftDef, docId);
				}
				String text = ftText(ftDef, ctx);
				// A document with no text gets no full text entry.
				if(StringUtil.isNotEmpty(text)) {
					_SqlFtSearch.sqlCreateFtSearchEntry(this, ftDef, text);
				}
			}
		}
		if(fields) {
			if(!isNew) {
				// All query values of the document are removed and written again from the current
				// data.
				_SqlDocumentValues.sqlDocumentValuesDeleteAll(store, docId);
			}
			Map<String,Object> values = computeValues(store._store.getQueryFields(), ctx);
			if(!values.isEmpty()) {
				_SqlDocumentValues.sqlCreateDocumentValueEntry(this, values);
			}
		}
		if(indexes) {
			// Each index of the store has its entries for this document removed and then
			// recreated.
			for(_Index indexDef: store._store.getIndexesMap().values()) {
				if(!isNew) {
					_SqlIndex.sqlIndexDeleteDocId(store, indexDef, docId);
				}
				Map<String,Object> queryValues = computeValues(indexDef.getQueryFields(), ctx);
				// The value of the entries, an empty object for an index without value fields
				JsonObject value = new JsonObject();
				for(_Field f: indexDef.getValues()) {
					value.put(f.getName(), fieldValue(f, ctx));
				}
				// One entry per key; each entry id returned gets its own copy of the query values.
				for(Object key: indexKeys(indexDef, ctx)) {
					int rid = _SqlIndex.sqlCreateIndexEntry(this, indexDef, key, value);
					if(!queryValues.isEmpty()) {
						_SqlIndexValues.sqlCreateIndexValueEntry(this, rid, queryValues);
					}
				}
			}
		}
	}

	private Object fieldValue(_Field f, DocumentQueryContext ctx) throws JsonException {
		// A null result is returned as is, without type conversion.
		Object v = f.execute(getDatabase(), ctx, json);
		return v!=null ? f.convertToType(getDatabase(), v) : null;
	}

	/**
	 * Non null values only, the lists keeping their non null items.
	 */
	private Map<String,Object> computeValues(Map<String,_Field> fields, DocumentQueryContext ctx) throws JsonException {
		Map<String,Object> values = new LinkedHashMap<String,Object>();
		for(_Field f: fields.values()) {
			Object v = fieldValue(f, ctx);
			// Example: a list [1, null, 2] is stored as [1, 2]; a list of only nulls becomes null
			// and the field is left out.
			if(v instanceof List<?>) {
				List<Object> l = new ArrayList<Object>();
				for(Object o: (List<?>)v) {
					if(o!=null) {
						l.add(o);
					}
				}
				v = l.isEmpty() ? null : l;
			}
			if(v!=null) {
				values.put(f.getName(), v);
			}
		}
		return values;
	}

	/**
	 * The keys of the document in the index: none when a key value is missing; one per value of
	 * a multiple single key; else one key, an array for several key fields.
	 */
	private List<Object> indexKeys(_Index indexDef, DocumentQueryContext ctx) throws JsonException {
		List<_Field> keys = indexDef.getKeys();
		// A single key field holding a list gives one entry per non null item: ["a", null, "b"]
		// gives keys "a" and "b"; an empty list gives none.
		if(keys.size()==1) {
			Object v = fieldValue(keys.get(0), ctx);
			if(v instanceof List<?>) {
				List<Object> l = new ArrayList<Object>();
				for(Object o: (List<?>)v) {
					if(o!=null) {
						l.add(o);
					}
				}
				return l;
			}
			return v!=null ? Collections.singletonList(v) : Collections.emptyList();
		}
		// With several key fields, name "x" and age 3 give one key ["x", 3], while a null age
		// gives no key and so no entry; a list value stays one element of the key.
		List<Object> key = new ArrayList<Object>();
		for(_Field f: keys) {
			Object v = fieldValue(f, ctx);
			if(v==null) {
				return Collections.emptyList();
			}
			key.add(v);
		}
		return Collections.<Object>singletonList(key);
	}

	/**
	 * The text of the full text entry: the fields of the definition, or every string value of the
	 * data (system fields excepted).
	 */
	private String ftText(_FtSearch ftDef, DocumentQueryContext ctx) throws JsonException {
		StringBuilder b = new StringBuilder();
		FieldNode[] fields = ftDef!=null ? ftDef.getFields() : null;
		// With defined fields only their results are used, and system fields are no longer
		// filtered out.
		if(fields!=null && fields.length>0) {
			for(FieldNode f: fields) {
				appendText(b, f.execute(ctx, json), false);
			}
		} else {
			appendText(b, json, true);
		}
		// trim drops the trailing space that appendText adds after each string.
		return b.toString().trim();
	}
	private void appendText(StringBuilder b, Object v, boolean root) {
		// System fields are skipped only at the top level of the data; nested keys with
		// SYSTEM_PREFIX are kept. Example: {"title":"A","tags":["b","c"],"n":5} gives "A b c ".
		if(v instanceof Map<?,?>) {
			for(Map.Entry<?,?> e: ((Map<?,?>)v).entrySet()) {
				if(!(root && String.valueOf(e.getKey()).startsWith(SYSTEM_PREFIX))) {
					appendText(b, e.getValue(), false);
				}
			}
		} else if(v instanceof List<?>) {
			for(Object o: (List<?>)v) {
				appendText(b, o, false);
			}
		} else if(v instanceof String) {
			b.append((String)v).append(' ');
		}
	}

	@Override
	public int deleteDocument() throws JsonException {
		return deleteDocument(0);
	}
	/**
	 * A new document has nothing to delete in the database.
	 */
	@Override
	public int deleteDocument(int deleteFlags) throws JsonException {
		if(isNewDocument()) {
			return 0;
		}
		DatabaseImpl db = getDatabase();
		db.checkDeleteDocument();
		db.queryDeleteDocument(store, unid, docId);
		int count = _SqlDocumentDelete.sqlDeleteById(db, docId, deleteFlags);
		// Hooks and change marking run only when a row was deleted.
		if(count>0) {
			db.postDeleteDocument(store, unid, docId);
			getSession().markChanges();
		}
		return count;
	}

	//========================================================================
	// Social data, for the current user
	//========================================================================

	private String userName() {
		// The distinguished name of the current user; the share, rate and read rows below are
		// keyed on it and on docId.
		return getDatabase().getUserContext().getDn();
	}
	@Override
	public boolean isShared() throws JsonException {
		return _SqlUser.sqlIsShared(store, docId, userName());
	}
	@Override
	public DocumentImpl share(boolean share) throws JsonException {
		_SqlUser.sqlShare(store, docId, share, userName());
		return this;
	}
	@Override
	public int getShareCount() throws JsonException {
		return _SqlUser.sqlGetShareCount(store, docId);
	}
	@Override
	public int getRate() throws JsonException {
		return _SqlUser.sqlGetRate(store, docId, userName());
	}
	@Override
	public DocumentImpl rate(int rate) throws JsonException {
		_SqlUser.sqlRate(store, docId, rate, userName());
		return this;
	}
	@Override
	public double getRateAvg() throws JsonException {
		return _SqlUser.sqlGetRateAvg(store, docId);
	}
	@Override
	public double getRateSum() throws JsonException {
		return _SqlUser.sqlGetRateSum(store, docId);
	}
	@Override
	public boolean isRead() throws JsonException {
		return _SqlUser.sqlIsRead(store, docId, userName());
	}
	@Override
	public DocumentImpl markRead(boolean marked) throws JsonException {
		_SqlUser.sqlMarkRead(store, docId, marked, userName(), false);
		return this;
	}
	@Override
	public int getReadCount() throws JsonException {
		return _SqlUser.sqlGetReadCount(store, docId);
	}

	//========================================================================
	// Data
	//========================================================================

	@Override
	public Object getJson() {
		return json;
	}
	@Override
	public String getJsonString() throws JsonException {
		return getJsonString(false);
	}
	@Override
	public String getJsonString(boolean format) throws JsonException {
		// toJson receives !format, so the default getJsonString(false) gives the compact form.
		return getJsonFactory().toJson(json, !format);
	}
	@Override
	public DocumentImpl setJson(Object json) throws JsonException {
		// Null is replaced by an empty object, so getJson never returns null after a set.
		this.json = json!=null ? json : getJsonFactory().createObject();
		return this;
	}
	@Override
	public DocumentImpl setJsonString(String json) throws JsonException {
		// An empty or null string also leads to an empty object.
		return setJson(StringUtil.isNotEmpty(json) ? getJsonFactory().fromJson(json) : null);
	}
	@Override
	public Object getProperty(String name) throws JsonException {
		return getJsonFactory().getProperty(json, name);
	}
	@SuppressWarnings("unchecked")
	@Override
	public Map<String,Object> getPropertyMap() throws JsonException {
		// The data map itself is returned by a cast, so changes through it change the document;
		// non-map data gives an immutable empty map.
		return (json instanceof Map<?,?>) ? (Map<String,Object>)json : Collections.<String,Object>emptyMap();
	}
	@Override
	public boolean has(String name) throws JsonException {
		return getJsonFactory().hasProperty(json, name);
	}
	@Override
	public Object get(String name) throws JsonException {
		return getProperty(name);
	}
	@Override
	public DocumentImpl set(String name, Object value) throws JsonException {
		getJsonFactory().setProperty(json, name, value);
		return this;
	}
	@Override
	public DocumentImpl remove(String name) throws JsonException {
		getJsonFactory().removeProperty(json, name);
		return this;
	}
	@Override
	public String getString(String name) throws JsonException {
		return JsonUtil.asString(getProperty(name));
	}
	@Override
	public int getInt(String name) throws JsonException {
		// The number is cast, so 3.9 gives 3.
		return (int)JsonUtil.asNumber(getProperty(name));
	}
	@Override
	public long getLong(String name) throws JsonException {
		return (long)JsonUtil.asNumber(getProperty(name));
	}
	@Override
	public double getDouble(String name) throws JsonException {
		return JsonUtil.asNumber(getProperty(name));
	}
	@Override
	public boolean getBoolean(String name) throws JsonException {
		return JsonUtil.asBoolean(getProperty(name));
	}
	@Override
	public Date getDate(String name) throws JsonException {
		return JsonUtil.asDate(getProperty(name));
	}
	@Override
	public Object jsonPath(String expr) throws JsonException {
		return JsonPathFactory.get(expr).readValue(getJsonFactory(), json);
	}

	/**
	 * Adds the meta data of the document to its data, as the SYSTEM_META_FIELD object.
	 */
	public void addMetaDataField() throws JsonException {
		JsonFactory f = getJsonFactory();
		// Non-object data is left unchanged. save removes this field before writing and puts it
		// back afterwards.
		if(f.isObject(json)) {
			f.setProperty(json, SYSTEM_META_FIELD, getMetaData());
		}
	}
	private Object removeMetaDataField() throws JsonException {
		JsonFactory f = getJsonFactory();
		// Returns null when there is no meta field, so save has nothing to restore.
		if(f.isObject(json) && f.hasProperty(json, SYSTEM_META_FIELD)) {
			Object meta = f.getProperty(json, SYSTEM_META_FIELD);
			f.removeProperty(json, SYSTEM_META_FIELD);
			return meta;
		}
		return null;
	}
	/**
	 * Takes the meta data that the SYSTEM_META_FIELD object of the data holds (an import) in
	 * place of the computed ones; a missing one keeps its computed value.
	 */
	private void forceMetaData(_DocumentData data) throws JsonException {
		JsonFactory f = getJsonFactory();
		// Dates override only when they read as a date; other keys override whenever present, even
		// with a null value.
		JsonObject meta = f.isObject(json) ? JsonUtil.asObject(f.getProperty(json, SYSTEM_META_FIELD)) : null;
		if(meta==null) {
			return;
		}
		Date cdate = JsonUtil.asDate(meta.get(SYSTEM_META_CDATE));
		Date mdate = JsonUtil.asDate(meta.get(SYSTEM_META_MDATE));
		data.cdate = cdate!=null ? cdate.getTime() : data.cdate;
		data.mdate = mdate!=null ? mdate.getTime() : data.mdate;
		data.cuser = meta.containsKey(SYSTEM_META_CUSER) ? meta.getString(SYSTEM_META_CUSER) : data.cuser;
		data.muser = meta.containsKey(SYSTEM_META_MUSER) ? meta.getString(SYSTEM_META_MUSER) : data.muser;
		data.replicaId = meta.containsKey(SYSTEM_META_REPLICAID) ? meta.getString(SYSTEM_META_REPLICAID) : data.replicaId;
		data.seqId = meta.containsKey(SYSTEM_META_SEQID) ? meta.getInt(SYSTEM_META_SEQID) : data.seqId;
		data.updateId = meta.containsKey(SYSTEM_META_UPDATEID) ? meta.getInt(SYSTEM_META_UPDATEID) : data.updateId;
		data.changes = meta.containsKey(SYSTEM_META_CHANGES) ? meta.getString(SYSTEM_META_CHANGES) : data.changes;
	}
	/**
	 * Built from the in-memory fields, so an unsaved document gives null dates and zero ids.
	 */
	private JsonObject getMetaData() {
		JsonObject meta = new JsonObject();
		meta.put(SYSTEM_META_CDATE, cdate);
		meta.putString(SYSTEM_META_CUSER, cuser);
		meta.put(SYSTEM_META_MDATE, mdate);
		meta.putString(SYSTEM_META_MUSER, muser);
		meta.putString(SYSTEM_META_REPLICAID, replicaId);
		meta.putInt(SYSTEM_META_SEQID, seqId);
		meta.putInt(SYSTEM_META_UPDATEID, updateId);
		meta.putString(SYSTEM_META_CHANGES, changes);
		return meta;
	}

	/**
	 * The document as JSON: "unid", "store" and "parentid" (JSON_PROPERTIES), "docid" and "meta"
	 * (JSON_METADATA), "json" (JSON_DOCUMENT or JSON_CONTENT) and "attachments", with their
	 * content in base64 for JSON_ATTACHMENTCONTENT.
	 */
	@Override
	public Object asJson(int flags) throws JsonException {
		// The linked map keeps the properties in the order they are put.
		JsonObject o = new JsonObject.LinkedMap();
		if((flags & JSON_PROPERTIES)!=0) {
			o.putString("unid", unid);
			o.putString("store", store.getId());
			o.putStringDef("parentid", getParentUnid());
		}
		if((flags & JSON_METADATA)!=0) {
			o.putInt("docid", docId);
			o.put("meta", getMetaData());
		}
		// Either flag puts the same data under "json".
		if((flags & (JSON_DOCUMENT|JSON_CONTENT))!=0) {
			o.put("json", json);
		}
		if((flags & (JSON_ALLATTACHMENTS|JSON_UPDATEDATTACHMENTS))!=0) {
			List<Object> atts = new ArrayList<Object>();
			for(AttachmentImpl a: getAttachmentList()) {
				// Updated means any operation other than OP_NOOP, so attachments marked deleted
				// are listed too.
				if((flags & JSON_ALLATTACHMENTS)!=0 || a.getDbOperation()!=Attachment.OP_NOOP) {
					JsonObject ja = new JsonObject.LinkedMap();
					ja.putString("name", a.getName());
					ja.putString("mimeType", a.getMimeType());
					ja.putLong("length", a.getLength());
					if((flags & JSON_ATTACHMENTCONTENT)!=0) {
						// The content is read only when JSON_ATTACHMENTCONTENT is set.
						ja.putString("content", a.readAsBase64());
					}
					atts.add(ja);
				}
			}
			o.put("attachments", atts);
		}
		return o;
	}
	/**
	 * Reads back the "json" and "parentid" properties of asJson; an object without "json" is taken
	 * as the data.
	 */
	@Override
	public DocumentImpl updateJson(Object value) throws JsonException {
		JsonObject o = JsonUtil.asObject(value);
		// An object with "json" is taken as an asJson result: only "json" and "parentid" are read
		// back, and other properties such as "unid" or "meta" are not.
		if(o!=null && o.containsKey("json")) {
			setJson(o.get("json"));
			if(o.containsKey("parentid")) {
				setParentUnid(o.getString("parentid"));
			}
		} else {
			setJson(value);
		}
		return this;
	}

	//========================================================================
	// Attachments
	//========================================================================

	List<AttachmentImpl> getAttachmentList() throws JsonException {
		if(attachments==null) {
			// A new document has no stored attachments, so no query is made for it.
			attachments = isNewDocument() ? new ArrayList<AttachmentImpl>() : _SqlAttachment.sqlAttachmentList(this);
		}
		return attachments;
	}
	@Override
	public int getAttachmentCount() throws JsonException {
		int count = 0;
		for(AttachmentImpl a: getAttachmentList()) {
			// Deleted attachments stay in the list until save removes them, so they are counted
			// out here.
			if(a.getDbOperation()!=Attachment.OP_DELETED) {
				count++;
			}
		}
		return count;
	}
	/**
	 * The attachments not marked as deleted.
	 */
	@Override
	public AttachmentImpl[] getAttachments() throws JsonException {
		List<AttachmentImpl> l = new ArrayList<AttachmentImpl>();
		for(AttachmentImpl a: getAttachmentList()) {
			if(a.getDbOperation()!=Attachment.OP_DELETED) {
				l.add(a);
			}
		}
		return l.toArray(new AttachmentImpl[l.size()]);
	}
	@Override
	public AttachmentImpl getAttachment(String name) throws JsonException {
		for(AttachmentImpl a: getAttachmentList()) {
			if(a.getDbOperation()!=Attachment.OP_DELETED && StringUtil.equals(a.getName(), name)) {
				return a;
			}
		}
		return null;
	}
	@Override
	public boolean attachmentExists(String name) throws JsonException {
		return getAttachment(name)!=null;
	}
	@Override
	public AttachmentImpl createAttachment(String name, Content content) throws JsonException {
		return createAttachment(name, content, null);
	}
	/**
	 * An existing attachment of that name is updated instead. The change is written on save.
	 */
	public AttachmentImpl createAttachment(String name, Content content, _AttachmentData data) throws JsonException {
		// getAttachment skips deleted entries, so re-creating a deleted name adds a new entry next
		// to the deleted one.
		AttachmentImpl a = getAttachment(name);
		if(a!=null) {
			a.update(content, data);
			return a;
		}
		a = new AttachmentImpl(this, data, name, content);
		getAttachmentList().add(a);
		return a;
	}
	@Override
	public DocumentImpl deleteAllAttachments() throws JsonException {
		// Each attachment is only marked; the database is changed on save.
		for(AttachmentImpl a: getAttachmentList()) {
			a.deleteAttachment();
		}
		return this;
	}
	private void applyAttachmentChanges() throws JsonException {
		if(attachments!=null) {
			// Walks backwards so that remove(i) does not shift the entries still to be visited.
			for(int i=attachments.size()-1; i>=0; i--) {
				AttachmentImpl a = attachments.get(i);
				// Attachments with their own data, e.g. from replication, keep it; others get data
				// for the new seqId.
				_AttachmentData data = a.getAttachmentData()!=null ? a.getAttachmentData() : new _AttachmentData(seqId);
				if(a.applyChanges(data)) {
					attachments.remove(i);
				}
			}
		}
	}

	//========================================================================
	// URLs
	//========================================================================

	@Override
	public String getDocumentUrl() throws JsonException {
		UrlBuilder b = getSession().getUrlBuilder();
		// Null when the session has no UrlBuilder.
		return b!=null ? b.getDocumentUrl(getDatabase().getId(), store.getId(), unid, getDatabase().getInstanceId()) : null;
	}
	@Override
	public String getAttachmentUrl(String name) throws JsonException {
		UrlBuilder b = getSession().getUrlBuilder();
		return b!=null ? b.getAttachmentUrl(getDatabase().getId(), store.getId(), unid, name, getDatabase().getInstanceId()) : null;
	}
	/**
	 * Local documents keep their attachment URLs as they are.
	 */
	@Override
	public DocumentImpl convertAttachmentUrlsForDisplay() throws JsonException {
		return this;
	}
	@Override
	public DocumentImpl convertAttachmentUrlsForStorage() throws JsonException {
		return this;
	}
}
