/*
 * Holds one document of a remote store in memory: its identity and server metadata fields, its
 * data in _json, and the list of its attachments with their pending operations. Data reads and
 * writes go through the session's JsonFactory on _json and stay local until save. save serializes
 * the document with asJson, sends it through the database's HttpStoreClient, resets the attachment
 * operations and loads the server's answer with updateJson. Parent and sync-master links are kept
 * as system properties inside _json, so they travel with the data. Children, deletion and social
 * data are delegated to the owning StoreImpl by unid.
 */
package com.pelmerio.jsonstore.http;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.json.jsonpath.JsonPathFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.IdList;
import com.pelmerio.jsonstore.UrlBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A document read from or saved to the server. It holds the JSON the server sent (see
 * updateJson) and the pending attachment changes, sent by save through HttpStoreClient.
 */
public class DocumentImpl implements Document {

	StoreImpl	_store;
	String		_unid;
	int			_docId;		// 0 until the server has saved the document
	String		_replicaId;
	/**
	 * Set only from the server metadata in updateJson; together with _updateId it makes the ETag.
	 */
	int			_seqId;
	int			_updateId;
	Date		_cdate;
	String		_cuser;
	Date		_mdate;
	String		_muser;
	Date		_udate;
	String		_changes;
	/**
	 * May hold any JSON value, not only an object; setJson replaces null with an empty object, so
	 * it is never null.
	 */
	Object		_json;
	/**
	 * Attachments marked OP_DELETED stay in the list until save, so that the deletion is sent; the
	 * getters hide them.
	 */
	List<AttachmentImpl> _attachments = new ArrayList<AttachmentImpl>();

	/**
	 * The data starts as an empty object so properties can be set before any load, and _docId
	 * stays 0, so the document counts as new.
	 */
	DocumentImpl(StoreImpl store, String unid) throws JsonException {
		_store = store;
		_unid = unid;
		_json = getJsonFactory().createObject();
	}

	@Override
	public String toString() {
		return StringUtil.format("Document {0}, {1}", _unid, _store);
	}

	@Override
	public SessionImpl getSession() {
		return _store._database._session;
	}
	@Override
	public DatabaseImpl getDatabase() {
		return _store._database;
	}
	@Override
	public StoreImpl getStore() {
		return _store;
	}
	HttpStoreClient getHttpStoreClient() {
		return _store._database.getHttpStoreClient();
	}
	JsonFactory getJsonFactory() throws JsonException {
		return getSession().getJsonFactory();
	}

	//========================================================================
	// Properties
	//========================================================================

	@Override
	public int getDocId() {
		return _docId;
	}
	@Override
	public String getUnid() {
		return _unid;
	}
	@Override
	public String getReplicaId() {
		return _replicaId;
	}
	@Override
	public Date getCreationDate() {
		return _cdate;
	}
	@Override
	public String getCreationUser() {
		return _cuser;
	}
	@Override
	public Date getLastModificationDate() {
		return _mdate;
	}
	@Override
	public String getLastModificationUser() {
		return _muser;
	}
	@Override
	public Date getUpdateDate() {
		return _udate;
	}
	@Override
	public String getETag() {
		// Joins the unid with the two counters in hex; for unid "abc", seqId 26 and updateId 255
		// it gives "abc-1a-ff", and it changes whenever either counter changes.
		return new StringBuilder(String.valueOf(_unid)).append('-').append(Integer.toString(_seqId,16)).append('-').append(Integer.toString(_updateId,16)).toString();
	}
	@Override
	public String getChanges() {
		return _changes;
	}
	@Override
	public int getSeqId() {
		return _seqId;
	}
	@Override
	public int getUpdateId() {
		return _updateId;
	}
	@Override
	public boolean isNewDocument() {
		return _docId==0;
	}

	// Parent and sync master are system fields of the data, as "unid" or "unid:store"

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
	 * A document of the same store is referred to by its bare unid; one of another store gets
	 * STORE_UNID_SEP and that store's id appended, which loadRelated splits again.
	 */
	private String relatedUnid(Document doc) throws JsonException {
		if(doc==null) {
			return null;
		}
		if(StringUtil.equals(doc.getStore().getId(), _store.getId())) {
			return doc.getUnid();
		}
		return doc.getUnid()+STORE_UNID_SEP+doc.getStore().getId();
	}
	/**
	 * A null or empty reference gives null; otherwise the text before the first separator is the
	 * unid and the text after it selects the store of the database, and without a separator the
	 * document's own store is used.
	 */
	private DocumentImpl loadRelated(String ref) throws JsonException {
		if(StringUtil.isEmpty(ref)) {
			return null;
		}
		StoreImpl st = _store;
		int pos = ref.indexOf(STORE_UNID_SEP);
		if(pos>=0) {
			st = getDatabase().getStore(ref.substring(pos+1));
			ref = ref.substring(0,pos);
		}
		return st.loadDocument(ref, DOCUMENT_NULL);
	}
	/**
	 * Gives null when the data is not an object or lacks the property; a value that is not a
	 * string is converted with toString.
	 */
	private String getSystemString(String name) throws JsonException {
		JsonFactory f = getJsonFactory();
		if(f.isObject(_json)) {
			Object v = f.getProperty(_json, name);
			return v!=null ? v.toString() : null;
		}
		return null;
	}
	/**
	 * A null or empty value removes the property, and only when the data is an object; any other
	 * value is set.
	 */
	private void setSystemString(String name, String value) throws JsonException {
		JsonFactory f = getJsonFactory();
		if(StringUtil.isNotEmpty(value)) {
			f.setProperty(_json, name, value);
		} else if(f.isObject(_json)) {
			f.removeProperty(_json, name);
		}
	}

	@Override
	public int childrenCount() throws JsonException {
		// A new document has no server-side children, so no request is made for it.
		return isNewDocument() ? 0 : _store.childrenCount(_unid);
	}
	@Override
	public IdList getChildren() throws JsonException {
		return _store.getChildren(_unid);
	}
	@Override
	public IdList getSyncSlaves() throws JsonException {
		return _store.getSyncSlaves(_unid);
	}

	//========================================================================
	// Security: the server checks the document rights again on save
	//========================================================================

	@Override
	public boolean isReadOnly() throws JsonException {
		// Read-only depends only on the database rights, not on the document itself.
		return !getDatabase().canUpdateDocument();
	}
	@Override
	public boolean canUpdateDocument() throws JsonException {
		return !isReadOnly();
	}
	@Override
	public boolean canDeleteDocument() throws JsonException {
		// Deleting needs both the database delete right and the update right.
		return getDatabase().canDeleteDocument() && !isReadOnly();
	}

	//========================================================================
	// Save and delete
	//========================================================================

	@Override
	public DocumentImpl save() throws JsonException {
		return save(0);
	}
	/**
	 * Sends the data and the changed attachments; the answer, the saved document, replaces what
	 * this object holds.
	 */
	@Override
	public DocumentImpl save(int saveFlags) throws JsonException {
		// The create or update right is checked before anything is sent, depending on whether the
		// server has saved the document yet.
		if(isNewDocument()) {
			getDatabase().checkCreateDocument();
		} else {
			getDatabase().checkUpdateDocument();
		}
		// Sends the data and the properties (unid, store, parentid) but no metadata, and lists
		// only the attachments with a pending operation, without their content; the attachment
		// objects are passed to the client separately.
		JsonObject content = (JsonObject)asJson(JSON_DOCUMENT|JSON_PROPERTIES|JSON_UPDATEDATTACHMENTS);
		JsonObject res = getHttpStoreClient().save(getDatabase().getId(), _store._name, _docId, _unid, saveFlags, content, _attachments);
		// The changes are done: the deleted attachments go, the others keep their content
		for(int i=_attachments.size()-1; i>=0; i--) {
			if(_attachments.get(i)._dbOperation==Attachment.OP_DELETED) {
				_attachments.remove(i);
			} else {
				_attachments.get(i)._dbOperation = Attachment.OP_NOOP;
			}
		}
		// Without an answer, the local data and metadata stay as they were; only the attachment
		// operations have been reset.
		if(res!=null) {
			updateJson(res);
		}
		_store.clearSocialDataCache(_unid);
		return this;
	}

	@Override
	public int deleteDocument() throws JsonException {
		return deleteDocument(0);
	}
	@Override
	public int deleteDocument(int deleteFlags) throws JsonException {
		// A document never saved has nothing on the server; it returns 0 and sends no request.
		if(isNewDocument()) {
			return 0;
		}
		return _store.deleteDocument(_unid, deleteFlags);
	}

	//========================================================================
	// Social data, for the current user
	//========================================================================

	@Override
	public boolean isShared() throws JsonException {
		return _store.isShared(_unid, null);
	}
	@Override
	public DocumentImpl share(boolean share) throws JsonException {
		_store.share(_unid, share, null);
		return this;
	}
	@Override
	public int getShareCount() throws JsonException {
		return _store.getShareCount(_unid);
	}
	@Override
	public int getRate() throws JsonException {
		return _store.getRate(_unid, null);
	}
	@Override
	public DocumentImpl rate(int rate) throws JsonException {
		_store.rate(_unid, rate, null);
		return this;
	}
	@Override
	public double getRateAvg() throws JsonException {
		return _store.getRateAvg(_unid);
	}
	@Override
	public double getRateSum() throws JsonException {
		return _store.getRateSum(_unid);
	}
	@Override
	public boolean isRead() throws JsonException {
		return _store.isRead(_unid, null);
	}
	@Override
	public DocumentImpl markRead(boolean marked) throws JsonException {
		_store.markRead(_unid, marked, null);
		return this;
	}
	@Override
	public int getReadCount() throws JsonException {
		return _store.getReadCount(_unid);
	}

	//========================================================================
	// Data
	//========================================================================

	@Override
	public Object getJson() {
		return _json;
	}
	@Override
	public String getJsonString() throws JsonException {
		return getJsonString(false);
	}
	@Override
	public String getJsonString(boolean format) throws JsonException {
		// The factory's flag is the inverse of format, so getJsonString() passes true.
		return getJsonFactory().toJson(_json, !format);
	}
	@Override
	public DocumentImpl setJson(Object json) throws JsonException {
		_json = json!=null ? json : getJsonFactory().createObject();
		return this;
	}
	@Override
	public DocumentImpl setJsonString(String json) throws JsonException {
		// A null or empty string resets the data to an empty object.
		return setJson(StringUtil.isNotEmpty(json) ? getJsonFactory().fromJson(json) : null);
	}
	@Override
	public Object getProperty(String name) throws JsonException {
		return getJsonFactory().getProperty(_json, name);
	}
	@SuppressWarnings("unchecked")
	@Override
	public Map<String,Object> getPropertyMap() throws JsonException {
		// When the data is a Map, that same map is returned, so changes made through it change the
		// document; any other data gives an empty map.
		return (_json instanceof Map<?,?>) ? (Map<String,Object>)_json : Collections.<String,Object>emptyMap();
	}
	@Override
	public boolean has(String name) throws JsonException {
		return getJsonFactory().hasProperty(_json, name);
	}
	@Override
	public Object get(String name) throws JsonException {
		return getProperty(name);
	}
	@Override
	public DocumentImpl set(String name, Object value) throws JsonException {
		getJsonFactory().setProperty(_json, name, value);
		return this;
	}
	@Override
	public DocumentImpl remove(String name) throws JsonException {
		getJsonFactory().removeProperty(_json, name);
		return this;
	}
	@Override
	public String getString(String name) throws JsonException {
		return JsonUtil.asString(getProperty(name));
	}
	@Override
	public int getInt(String name) throws JsonException {
		// Narrows the number read from the property, dropping any fraction: 3.9 gives 3.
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
		return JsonPathFactory.get(expr).readValue(getJsonFactory(), _json);
	}

	/**
	 * The document as JSON, with the property names of the local store: "unid", "store" and
	 * "parentid", "docid" and "meta", "json", and "attachments" ("name", "mimeType", "length",
	 * and "deleted" for an attachment deleted since the last save).
	 */
	@Override
	public Object asJson(int flags) throws JsonException {
		JsonObject o = new JsonObject.LinkedMap();
		if((flags & JSON_PROPERTIES)!=0) {
			o.putString("unid", _unid);
			o.putString("store", _store._name);
			o.putStringDef("parentid", getParentUnid());
		}
		if((flags & JSON_METADATA)!=0) {
			o.putInt("docid", _docId);
			JsonObject meta = new JsonObject();
			meta.put(SYSTEM_META_CDATE, _cdate);
			meta.putString(SYSTEM_META_CUSER, _cuser);
			meta.put(SYSTEM_META_MDATE, _mdate);
			meta.putString(SYSTEM_META_MUSER, _muser);
			meta.putString(SYSTEM_META_REPLICAID, _replicaId);
			meta.putInt(SYSTEM_META_SEQID, _seqId);
			meta.putInt(SYSTEM_META_UPDATEID, _updateId);
			meta.putString(SYSTEM_META_CHANGES, _changes);
			o.put("meta", meta);
		}
		// Either JSON_DOCUMENT or JSON_CONTENT includes the data.
		if((flags & (JSON_DOCUMENT|JSON_CONTENT))!=0) {
			o.put("json", _json);
		}
		if((flags & (JSON_ALLATTACHMENTS|JSON_UPDATEDATTACHMENTS))!=0) {
			JsonArray atts = new JsonArray();
			for(AttachmentImpl a: _attachments) {
				// With JSON_ALLATTACHMENTS every entry is listed, including those pending
				// deletion; otherwise only entries with a pending operation. A deleted entry
				// carries "deleted" and never its content, and content is added only with
				// JSON_ATTACHMENTCONTENT.
				if((flags & JSON_ALLATTACHMENTS)!=0 || a._dbOperation!=Attachment.OP_NOOP) {
					JsonObject ja = new JsonObject.LinkedMap();
					ja.putString("name", a._name);
					ja.putString("mimeType", a._mimeType);
					ja.putLong("length", a._length);
					if(a._dbOperation==Attachment.OP_DELETED) {
						ja.putBoolean("deleted", true);
					} else if((flags & JSON_ATTACHMENTCONTENT)!=0) {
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
	 * Reads a document as the server sends it (see asJson). An object without "json" is taken as
	 * the data itself.
	 */
	@Override
	public DocumentImpl updateJson(Object value) throws JsonException {
		// A value that is not an object, or lacks "json", becomes the data as a whole, and the
		// identity and metadata stay unchanged.
		JsonObject o = JsonUtil.asObject(value);
		if(o==null || !o.containsKey("json")) {
			return setJson(value);
		}
		// An empty unid in the answer keeps the current one; docid changes only when present.
		if(StringUtil.isNotEmpty(o.getString("unid"))) {
			_unid = o.getString("unid");
		}
		if(o.containsKey("docid")) {
			_docId = o.getInt("docid");
		}
		JsonObject meta = o.getObject("meta");
		if(meta!=null) {
			_cdate = JsonUtil.asDate(meta.get(SYSTEM_META_CDATE));
			_cuser = meta.getString(SYSTEM_META_CUSER);
			_mdate = JsonUtil.asDate(meta.get(SYSTEM_META_MDATE));
			_muser = meta.getString(SYSTEM_META_MUSER);
			_replicaId = meta.getString(SYSTEM_META_REPLICAID);
			_seqId = meta.getInt(SYSTEM_META_SEQID);
			_updateId = meta.getInt(SYSTEM_META_UPDATEID);
			_changes = meta.getString(SYSTEM_META_CHANGES);
		}
		JsonArray atts = o.getArray("attachments");
		if(atts!=null) {
			// The list is replaced as a whole, so any local pending attachment change is dropped;
			// the new entries hold no content.
			_attachments = new ArrayList<AttachmentImpl>();
			for(int i=0; i<atts.length(); i++) {
				JsonObject a = atts.getObject(i);
				_attachments.add(new AttachmentImpl(this, a.getInt("seqId"), JsonUtil.asDate(a.get("mdate")), a.getString("name"), a.getLong("length"), a.getString("mimeType"), null));
			}
		}
		// The data is set before parentid so that the parent from the top level is written into
		// the new data and not overwritten by it.
		setJson(o.get("json"));
		if(o.containsKey("parentid")) {
			setParentUnid(o.getString("parentid"));
		}
		return this;
	}

	//========================================================================
	// Attachments
	//========================================================================

	@Override
	public int getAttachmentCount() throws JsonException {
		// Counts only the attachments not pending deletion.
		return getAttachments().length;
	}
	@Override
	public AttachmentImpl[] getAttachments() throws JsonException {
		List<AttachmentImpl> l = new ArrayList<AttachmentImpl>();
		for(AttachmentImpl a: _attachments) {
			if(a._dbOperation!=Attachment.OP_DELETED) {
				l.add(a);
			}
		}
		return l.toArray(new AttachmentImpl[l.size()]);
	}
	@Override
	public AttachmentImpl getAttachment(String name) throws JsonException {
		// Entries pending deletion are skipped, so a name deleted before save can be created again
		// as a new entry.
		for(AttachmentImpl a: _attachments) {
			if(a._dbOperation!=Attachment.OP_DELETED && StringUtil.equals(a._name, name)) {
				return a;
			}
		}
		return null;
	}
	@Override
	public boolean attachmentExists(String name) throws JsonException {
		return getAttachment(name)!=null;
	}
	/**
	 * An existing attachment of that name is updated instead. The change is sent on save.
	 */
	@Override
	public AttachmentImpl createAttachment(String name, Content content) throws JsonException {
		AttachmentImpl a = getAttachment(name);
		if(a!=null) {
			a.update(content);
			return a;
		}
		a = new AttachmentImpl(this, name, content);
		_attachments.add(a);
		return a;
	}
	@Override
	public DocumentImpl deleteAllAttachments() throws JsonException {
		// Only marks each entry; they leave the list on the next save.
		for(AttachmentImpl a: _attachments) {
			a.deleteAttachment();
		}
		return this;
	}

	//========================================================================
	// URLs
	//========================================================================

	@Override
	public String getDocumentUrl() throws JsonException {
		UrlBuilder b = getSession().getUrlBuilder();
		// Null when the session has no UrlBuilder.
		return b!=null ? b.getDocumentUrl(getDatabase().getId(), _store._name, _unid, getDatabase().getInstance().getId()) : null;
	}
	@Override
	public String getAttachmentUrl(String name) throws JsonException {
		UrlBuilder b = getSession().getUrlBuilder();
		return b!=null ? b.getAttachmentUrl(getDatabase().getId(), _store._name, _unid, name, getDatabase().getInstance().getId()) : null;
	}
	@Override
	public DocumentImpl convertAttachmentUrlsForDisplay() throws JsonException {
		return this;
	}
	@Override
	public DocumentImpl convertAttachmentUrlsForStorage() throws JsonException {
		return this;
	}
}
