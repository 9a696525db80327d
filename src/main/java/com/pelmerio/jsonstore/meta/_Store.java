package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.Messages;
import com.pelmerio.commons.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Definition of a store of a database.
 * <pre>
 * { "label":"Contacts", "fulltextEnabled":true, "fields":[...], "indexes":{ "byName":{...} } }
 * </pre>
 * "indexes" is either an object keyed by index name or an array of indexes with an "id".
 */
public class _Store extends _Base {

	/** Longest store, index or field name (the size of the SQL columns holding them) */
	public static final int MAX_NAME_LENGTH = 64;

	/** touchParent/touchSyncMaster: what is updated when a document changes */
	public static final int TOUCH_NONE = 0;
	public static final int TOUCH_INDEXES = 1;		// the index entries of the parent
	public static final int TOUCH_DOCUMENT = 2;		// the parent document
	public static final int TOUCH_ALL = 3;			// all the parents, up to the root

	private String id;
	private String label;
	private int version;
	private boolean fulltextEnabled;
	private boolean taggingEnabled;
	private boolean readMarkEnabled;
	private boolean localStore;
	private boolean socialIndex;
	private boolean anonymousSocial;
	private boolean preventRestAccess;
	private int touchParent;
	private int touchSyncMaster;
	/**
	 * Null means the store uses the full text settings of its database, see getFtSearch.
	 */
	private _FtSearch ftSearch;
	private Map<String,_Field> fields = new LinkedHashMap<String,_Field>();
	private Map<String,_Index> indexes = new LinkedHashMap<String,_Index>();

	private _Database database;	// Set by _init

	public _Store() {
	}

	public _Store(String id) {
		this.id = id;
	}

	/**
	 * Copy a store definition.
	 */
	public _Store(_Store store) throws JsonException {
		// Rebuilt from JSON, which does not hold the database link: the copy has no database, and
		// its indexes no store, until _init(_Database) is called.
		fromJson(store.asJson());
	}

	// ======================================================================
	// Tree node
	// ======================================================================

	public void _init(_Database database) throws JsonException {
		this.database = database;
		_init();
	}

	@Override
	public void _init() throws JsonException {
		super._init();
		if(ftSearch!=null) {
			ftSearch._init();
		}
		for(_Field f: fields.values()) {
			f._init();
		}
		// Every _init call links the indexes to this store again, including indexes added after an
		// earlier _init.
		for(_Index idx: indexes.values()) {
			idx._init(this);
		}
	}

	@Override
	public void _validate(Messages msg) {
		super._validate(msg);
		if(StringUtil.isEmpty(id)) {
			msg.error("A store of database {0} has no name", database!=null ? database.getId() : null);
		} else if(id.length()>MAX_NAME_LENGTH) {
			msg.error("The name of store {0} is longer than {1} characters", id, MAX_NAME_LENGTH);
		}
		// Both touch options must lie in TOUCH_NONE..TOUCH_ALL, that is 0 to 3.
		if(touchParent<TOUCH_NONE || touchParent>TOUCH_ALL || touchSyncMaster<TOUCH_NONE || touchSyncMaster>TOUCH_ALL) {
			msg.error("Invalid touch options in store {0}", id);
		}
		if(ftSearch!=null) {
			ftSearch._validate(msg);
		}
		// The owner label is toString(), e.g. "Store contacts" for a store with id contacts.
		validateFields(msg, toString(), fields.values());
		for(_Index idx: indexes.values()) {
			idx._validate(msg);
		}
	}

	// ======================================================================
	// Store configuration
	// ======================================================================

	public _Database getDatabase() {
		return database;
	}

	public String getId() {
		return id;
	}
	public _Store setId(String id) {
		this.id = id;
		return this;
	}

	public String getLabel() {
		return StringUtil.isNotEmpty(label) ? label : id;
	}
	public _Store setLabel(String label) {
		this.label = label;
		return this;
	}

	/**
	 * Raising the version makes a deployment compute the documents of the store again.
	 */
	public int getVersion() {
		return version;
	}
	public _Store setVersion(int version) {
		this.version = version;
		return this;
	}

	public boolean isFtSearchEnabled() {
		return fulltextEnabled;
	}
	public _Store setFtSearchEnabled(boolean enabled) {
		this.fulltextEnabled = enabled;
		return this;
	}

	/**
	 * @return the full text settings of the store, else the ones of the database, or null
	 */
	public _FtSearch getFtSearch() {
		// Before _init(_Database) the database is null, so a store without its own settings
		// returns null here.
		if(ftSearch==null && database!=null) {
			return database.getFtSearch();
		}
		return ftSearch;
	}
	public _Store setFtSearch(_FtSearch ftSearch) {
		this.ftSearch = ftSearch;
		return this;
	}

	public boolean isTaggingEnabled() {
		return taggingEnabled;
	}
	public _Store setTaggingEnabled(boolean enabled) {
		this.taggingEnabled = enabled;
		return this;
	}

	public boolean isReadMarkEnabled() {
		return readMarkEnabled;
	}
	public _Store setReadMarkEnabled(boolean enabled) {
		this.readMarkEnabled = enabled;
		return this;
	}

	/**
	 * @return true if the documents of the store are not replicated
	 */
	public boolean isLocalStore() {
		return localStore;
	}
	public _Store setLocalStore(boolean localStore) {
		this.localStore = localStore;
		return this;
	}

	/**
	 * @return true if the index entries are computed again when the social data change
	 */
	public boolean isSocialIndex() {
		return socialIndex;
	}
	public _Store setSocialIndex(boolean socialIndex) {
		this.socialIndex = socialIndex;
		return this;
	}

	/**
	 * @return true if anonymous users keep social data (rates, shares, read marks)
	 */
	public boolean isAnonymousSocial() {
		return anonymousSocial;
	}
	public _Store setAnonymousSocial(boolean anonymousSocial) {
		this.anonymousSocial = anonymousSocial;
		return this;
	}

	public boolean isPreventRestAccess() {
		return preventRestAccess;
	}
	public _Store setPreventRestAccess(boolean preventRestAccess) {
		this.preventRestAccess = preventRestAccess;
		return this;
	}

	/**
	 * @return one of the TOUCH_* values, applied to the parent when a document changes
	 */
	public int getTouchParent() {
		return touchParent;
	}
	public _Store setTouchParent(int touchParent) {
		this.touchParent = touchParent;
		return this;
	}

	/**
	 * @return one of the TOUCH_* values, applied to the sync master when a document changes
	 */
	public int getTouchSyncMaster() {
		return touchSyncMaster;
	}
	public _Store setTouchSyncMaster(int touchSyncMaster) {
		this.touchSyncMaster = touchSyncMaster;
		return this;
	}

	public boolean hasTouchDependencies() {
		// Only values above TOUCH_NONE count; out-of-range values are caught by _validate, not
		// here.
		return touchParent>TOUCH_NONE || touchSyncMaster>TOUCH_NONE;
	}

	// Fields

	/**
	 * @return the query fields defined by the store itself
	 */
	public Map<String,_Field> getFieldsMap() {
		return fields;
	}
	public _Store addQueryField(_Field field) {
		fields.put(field.getName(), field);
		return this;
	}

	/**
	 * @return the query fields of the documents of the store: the ones of the database, and the
	 * ones of the store, which take precedence
	 */
	public Map<String,_Field> getQueryFields() {
		Map<String,_Field> all = new LinkedHashMap<String,_Field>();
		if(database!=null) {
			// Database fields go in first so that store fields with the same name replace them.
			// With database {a,b} and store {b,c} the result is a, b (from the store), c: a
			// replaced key keeps its first position.
			all.putAll(database.getQueryFields());
		}
		all.putAll(fields);
		return all;
	}

	/**
	 * @return the query field of this name, of the store or else of the database, or null
	 */
	public _Field getQueryField(String name) {
		_Field f = fields.get(name);
		if(f==null && database!=null) {
			f = database.getQueryField(name);
		}
		return f;
	}

	// Indexes

	public Map<String,_Index> getIndexesMap() {
		return indexes;
	}
	public _Index getIndex(String name) {
		return indexes.get(name);
	}
	public _Store addIndex(_Index index) {
		// Unlike putIndex during fromJson, an index with an existing id is replaced here without
		// any error.
		indexes.put(index.getId(), index);
		return this;
	}

	// Deployment

	/**
	 * @return true if the documents must be saved again (full text, version)
	 */
	public boolean shouldRecalculateDocuments(_Store oldStore) {
		// A version or full text flag change always forces a recomputation, whatever the settings.
		if(oldStore==null || version!=oldStore.version || fulltextEnabled!=oldStore.fulltextEnabled) {
			return true;
		}
		if(fulltextEnabled) {
			// The effective settings are compared, so a change of the database's settings counts
			// when the store has none of its own.
			_FtSearch ft = getFtSearch();
			if(ft!=null) {
				return ft.shouldRecalculateDocuments(oldStore.getFtSearch());
			}
			// The store now has no effective settings; a recomputation is needed only if the old
			// one had some.
			return oldStore.getFtSearch()!=null;
		}
		// With full text disabled on both sides the settings are not compared.
		return false;
	}

	/**
	 * @return true if the query fields of the documents must be computed again
	 */
	public boolean shouldRecalculateFields(_Store oldStore) {
		// The merged maps are compared, so a change in the database's query fields also counts.
		return oldStore==null || _Field.shouldRecalculateFields(oldStore.getQueryFields(), getQueryFields());
	}

	/**
	 * @return true if the index entries of the documents must be computed again
	 */
	public boolean shouldRecalculateIndexes(_Store oldStore) {
		// The size check catches a removed index; with equal sizes, a renamed one is found through
		// the missing old index, for which shouldRecalculate(null) returns true.
		if(oldStore==null || oldStore.indexes.size()!=indexes.size()) {
			return true;
		}
		for(_Index idx: indexes.values()) {
			if(idx.shouldRecalculate(oldStore.indexes.get(idx.getId()))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return StringUtil.format("Store {0}", id);
	}

	// ======================================================================
	// JSON access
	// ======================================================================

	public _Store fromJson(JsonObject object) throws JsonException {
		if(object.containsKey("id")) {
			this.id = object.getString("id");
		}
		this.label = object.getString("label");
		this.version = object.getInt("version");
		this.fulltextEnabled = object.getBoolean("fulltextEnabled");
		this.taggingEnabled = object.getBoolean("taggingEnabled");
		this.readMarkEnabled = object.getBoolean("readMarkEnabled");
		this.localStore = object.getBoolean("localStore");
		this.socialIndex = object.getBoolean("socialIndex");
		this.anonymousSocial = object.getBoolean("anonymousSocial");
		this.preventRestAccess = object.getBoolean("preventRestAccess");
		this.touchParent = object.getInt("touchParent");
		this.touchSyncMaster = object.getInt("touchSyncMaster");
		JsonObject jFt = object.getObject("ftSearch");
		this.ftSearch = jFt!=null ? new _FtSearch().fromJson(jFt) : null;
		this.fields = readFieldMap(object.get("fields"));
		this.indexes = new LinkedHashMap<String,_Index>();
		// "indexes" may be a list or an object; any other value, or none, leaves the store without
		// indexes.
		Object jIndexes = object.get("indexes");
		if(jIndexes instanceof List<?>) {
			for(Object o: (List<?>)jIndexes) {
				putIndex(readIndex(o), null);
			}
		} else if(jIndexes instanceof Map<?,?>) {
			for(Map.Entry<?,?> e: ((Map<?,?>)jIndexes).entrySet()) {
				putIndex(readIndex(e.getValue()), (String)e.getKey());
			}
		}
		return this;
	}

	private _Index readIndex(Object o) throws JsonException {
		JsonObject jIndex = JsonUtil.asObject(o);
		if(jIndex==null) {
			// If readError returns, the entry is skipped, since putIndex ignores a null index.
			readError("Invalid index definition {0} in store {1}", o, id);
			return null;
		}
		return new _Index().fromJson(jIndex);
	}

	private void putIndex(_Index idx, String key) {
		if(idx==null) {
			return;
		}
		// The id inside the definition wins over the map key; list entries pass a null key and
		// must carry their own id.
		if(StringUtil.isEmpty(idx.getId())) {
			idx.setId(key);
		}
		if(StringUtil.isEmpty(idx.getId())) {
			readError("An index of store {0} has no name", id);
		} else if(indexes.put(idx.getId(), idx)!=null) {
			readError("Index {0} is defined twice in store {1}", idx.getId(), id);
		}
	}

	public JsonObject asJson() throws JsonException {
		JsonObject o = new JsonObject.LinkedMap();
		o.putString("id", id);
		o.putStringDef("label", label);
		o.putIntDef("version", version);
		o.putBooleanDef("fulltextEnabled", fulltextEnabled);
		o.putBooleanDef("taggingEnabled", taggingEnabled);
		o.putBooleanDef("readMarkEnabled", readMarkEnabled);
		o.putBooleanDef("localStore", localStore);
		o.putBooleanDef("socialIndex", socialIndex);
		o.putBooleanDef("anonymousSocial", anonymousSocial);
		o.putBooleanDef("preventRestAccess", preventRestAccess);
		o.putIntDef("touchParent", touchParent);
		o.putIntDef("touchSyncMaster", touchSyncMaster);
		if(ftSearch!=null) {
			o.put("ftSearch", ftSearch.asJson());
		}
		if(!fields.isEmpty()) {
			o.put("fields", writeFields(fields.values()));
		}
		// Written as an object keyed by id even when empty, so a list given to fromJson comes back
		// as an object.
		JsonObject jIndexes = new JsonObject.LinkedMap();
		for(_Index idx: indexes.values()) {
			jIndexes.put(idx.getId(), idx.asJson());
		}
		o.put("indexes", jIndexes);
		return o;
	}
}
