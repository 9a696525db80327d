package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.Messages;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Base;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.JsonDBException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Definition of a database, as deployed from JSON.
 * <pre>
 * {
 *   "label":"Contacts", "version":1, "timeZone":"UTC", "documentSecurity":0,
 *   "replicationEnabled":true, "fulltextEnabled":true,
 *   "acl":{"entries":[{"type":1,"rights":7}]},
 *   "fields":[...],
 *   "stores":{ "people":{ "fulltextEnabled":true, "indexes":{ "byName":{ "keys":["lastName"] } } } }
 * }
 * </pre>
 * "stores" is either an object keyed by store name or an array of stores with an "id". The
 * reserved stores (Database.STORE_*) are added by _init when the definition lacks them. A
 * database whose version is 0 or less accepts any store name: getStore adds the missing ones.
 */
public class _Database extends _Base {

	/**
	 * Every known document security bit. Any other bit set makes _validate report an error.
	 */
	private static final int DOCSEC_MASK = Base.DOCSEC_INCLUDE|Base.DOCSEC_EXCLUDE|Base.DOCSEC_NOREADER|Base.DOCSEC_DYNAMIC|Base.DOCSEC_NOTESLIKE;
	/**
	 * _init adds these when the definition lacks them, so every initialized database has them.
	 */
	private static final String[] RESERVED_STORES = {Database.STORE_DEFAULT, Database.STORE_LOCAL, Database.STORE_COMMENTS, Database.STORE_PROFILE, Database.STORE_DESIGN};

	private String id;
	private String label;
	private int version;
	private String replicaId;
	private String timeZone;
	private int documentSecurity;
	private boolean replicationEnabled;
	private boolean instanceEnabled;
	private boolean documentLockEnabled;
	private boolean fulltextEnabled;
	private boolean preventRestAccess;
	private int tableVersion;
	private int tableCustomizationVersion;
	private _DatabaseACL acl;
	private _FtSearch ftSearch;
	private Map<String,_Field> fields = new LinkedHashMap<String,_Field>();
	private Map<String,_Store> stores = new LinkedHashMap<String,_Store>();

	private TimeZone javaTimeZone;

	public _Database() {
	}

	public _Database(String id) {
		this.id = id;
	}

	/**
	 * Copy a database definition, so that the copy can be changed without changing the original.
	 */
	public _Database(_Database database) throws JsonException {
		// The copy is a JSON round trip. asJson(null) leaves out the user rights keys, so they
		// never enter the copy.
		fromJson(database.asJson(null));
		// Only an original with an id is initialized. Otherwise the copy stays as read, without
		// reserved stores or a computed time zone.
		if(database.id!=null) {
			_init(database.id);
		}
	}

	// ======================================================================
	// Tree node
	// ======================================================================

	/**
	 * Initialize the definition of the database of that name.
	 */
	public void _init(String name) throws JsonException {
		this.id = name;
		_init();
	}

	@Override
	public void _init() throws JsonException {
		super._init();
		for(String name: RESERVED_STORES) {
			if(!stores.containsKey(name)) {
				// Only the local store is marked local, so getLocalStores lists it among the
				// reserved ones.
				stores.put(name, new _Store(name).setLocalStore(name.equals(Database.STORE_LOCAL)));
			}
		}
		// An empty time zone means UTC. TimeZone.getTimeZone falls back to GMT for an unknown id,
		// so _validate checks the id on its own.
		javaTimeZone = StringUtil.isNotEmpty(timeZone) ? TimeZone.getTimeZone(timeZone) : TimeZone.getTimeZone("UTC");
		if(acl!=null) {
			acl._init();
		}
		if(ftSearch!=null) {
			ftSearch._init();
		}
		for(_Field f: fields.values()) {
			f._init();
		}
		// Stores come last, after the reserved ones are added, so those are initialized too.
		for(_Store st: stores.values()) {
			st._init(this);
		}
	}

	@Override
	public void _validate(Messages msg) {
		super._validate(msg);
		if(StringUtil.isEmpty(id)) {
			msg.error("The database has no name");
		}
		// 0 is a valid version, and with it getStore adds missing stores on demand.
		if(version<0) {
			msg.error("Invalid version {0} of database {1}", version, id);
		}
		if(StringUtil.isNotEmpty(timeZone) && !Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZone)) {
			msg.error("Unknown time zone {0} in database {1}", timeZone, id);
		}
		// A value with any bit outside DOCSEC_MASK is rejected, even if the known bits are valid.
		if((documentSecurity & ~DOCSEC_MASK)!=0) {
			msg.error("Invalid document security {0} in database {1}", documentSecurity, id);
		}
		if(acl!=null) {
			acl._validate(msg);
		}
		if(ftSearch!=null) {
			ftSearch._validate(msg);
		}
		validateFields(msg, toString(), fields.values());
		for(_Store st: stores.values()) {
			st._validate(msg);
		}
	}

	/**
	 * Validate the definition, once initialized.
	 * @throws JsonDBException listing the errors found, if any
	 */
	public void validate() throws JsonException {
		Messages msg = new Messages();
		_validate(msg);
		if(msg.hasErrors()) {
			// The message lists every error found, not just the first.
			throw new JsonDBException(null, "Invalid definition of database {0}:\n{1}", id, msg.toString());
		}
	}

	// ======================================================================
	// Database configuration
	// ======================================================================

	public String getId() {
		return id;
	}

	public String getLabel() {
		// Falls back to the id when no label is set.
		return StringUtil.isNotEmpty(label) ? label : id;
	}
	public _Database setLabel(String label) {
		this.label = label;
		return this;
	}

	/**
	 * @return the version of the definition; a deployment with a higher version upgrades the
	 * database
	 */
	public int getVersion() {
		return version;
	}
	public _Database setVersion(int version) {
		this.version = version;
		return this;
	}

	public String getReplicaId() {
		return replicaId;
	}
	public void setReplicaId(String replicaId) {
		this.replicaId = replicaId;
	}

	/**
	 * @return the time zone id, null for UTC
	 */
	public String getTimeZone() {
		return timeZone;
	}
	public _Database setTimeZone(String timeZone) {
		this.timeZone = timeZone;
		// Clears the cached zone, so getJavaTimeZone computes it again from the new id.
		this.javaTimeZone = null;
		return this;
	}
	public TimeZone getJavaTimeZone() {
		// Computed lazily with the same rule as _init, including UTC for an empty id.
		if(javaTimeZone==null) {
			javaTimeZone = StringUtil.isNotEmpty(timeZone) ? TimeZone.getTimeZone(timeZone) : TimeZone.getTimeZone("UTC");
		}
		return javaTimeZone;
	}

	/**
	 * @return a combination of the Base.DOCSEC_* values
	 */
	public int getDocumentSecurity() {
		return documentSecurity;
	}
	public _Database setDocumentSecurity(int documentSecurity) {
		this.documentSecurity = documentSecurity;
		return this;
	}

	public boolean isReplicationEnabled() {
		return replicationEnabled;
	}
	public _Database setReplicationEnabled(boolean enabled) {
		this.replicationEnabled = enabled;
		return this;
	}

	public boolean isInstanceEnabled() {
		return instanceEnabled;
	}
	public _Database setInstanceEnabled(boolean enabled) {
		this.instanceEnabled = enabled;
		return this;
	}

	public boolean isDocumentLockEnabled() {
		return documentLockEnabled;
	}
	public _Database setDocumentLockEnabled(boolean enabled) {
		this.documentLockEnabled = enabled;
		return this;
	}

	public boolean isFtSearchEnabled() {
		return fulltextEnabled;
	}
	public _Database setFtSearchEnabled(boolean enabled) {
		this.fulltextEnabled = enabled;
		return this;
	}

	/**
	 * @return the default full text settings of the stores, or null
	 */
	public _FtSearch getFtSearch() {
		return ftSearch;
	}
	public _Database setFtSearch(_FtSearch ftSearch) {
		this.ftSearch = ftSearch;
		return this;
	}

	public boolean isPreventRestAccess() {
		return preventRestAccess;
	}
	public _Database setPreventRestAccess(boolean preventRestAccess) {
		this.preventRestAccess = preventRestAccess;
		return this;
	}

	/**
	 * @return the version of the tables holding the database, set when it is deployed
	 */
	public int getTableVersion() {
		return tableVersion;
	}
	public void setTableVersion(int tableVersion) {
		this.tableVersion = tableVersion;
	}

	public int getTableCustomizationVersion() {
		return tableCustomizationVersion;
	}
	public void setTableCustomizationVersion(int tableCustomizationVersion) {
		this.tableCustomizationVersion = tableCustomizationVersion;
	}

	/**
	 * @return the access control list of the database, or null when everybody has every right
	 */
	public _DatabaseACL getACL() {
		return acl;
	}
	public _Database setACL(_DatabaseACL acl) {
		this.acl = acl;
		return this;
	}

	// Fields

	/**
	 * @return the query fields computed for every document of the database
	 */
	public Map<String,_Field> getQueryFields() {
		return fields;
	}
	public _Field getQueryField(String name) {
		return fields.get(name);
	}
	public _Database addQueryField(_Field field) {
		fields.put(field.getName(), field);
		return this;
	}

	// Stores

	public Collection<_Store> getStores() {
		return stores.values();
	}

	/**
	 * @return the definition of the store, or null. When the database version is 0 or less, a
	 * missing store is added to the definition.
	 */
	public _Store getStore(String name) {
		synchronized(stores) {
			_Store st = stores.get(name);
			// Adds a store only for an unversioned database and a non-empty name. Otherwise a
			// missing store gives null.
			if(st==null && version<=0 && StringUtil.isNotEmpty(name)) {
				st = new _Store(name);
				try {
					st._init(this);
				} catch(JsonException ex) {
					// getStore declares no checked exception, so an init failure is rethrown
					// unchecked.
					throw new IllegalStateException(ex);
				}
				stores.put(name, st);
			}
			return st;
		}
	}

	public _Database addStore(_Store store) {
		synchronized(stores) {
			stores.put(store.getId(), store);
		}
		return this;
	}

	/**
	 * @return the names of the stores whose documents are not replicated
	 */
	public String[] getLocalStores() {
		List<String> l = new ArrayList<String>();
		for(_Store st: stores.values()) {
			if(st.isLocalStore()) {
				l.add(st.getId());
			}
		}
		return l.toArray(new String[l.size()]);
	}

	/**
	 * @return true if a change of a document can touch its parent or sync master
	 */
	public boolean hasTouchDependencies() {
		for(_Store st: stores.values()) {
			if(st.hasTouchDependencies()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return StringUtil.format("Database {0}", id);
	}

	// ======================================================================
	// JSON access
	// ======================================================================

	public _Database fromJson(JsonObject object) throws JsonException {
		// The id is kept when the JSON has none, so a name given to the constructor survives.
		if(object.containsKey("id")) {
			this.id = object.getString("id");
		}
		this.label = object.getString("label");
		this.version = object.getInt("version");
		this.replicaId = object.getString("replicaId");
		this.timeZone = object.getString("timeZone");
		// The zone is computed again from the new time zone id on the next access.
		this.javaTimeZone = null;
		this.documentSecurity = object.getInt("documentSecurity");
		this.replicationEnabled = object.getBoolean("replicationEnabled");
		this.instanceEnabled = object.getBoolean("instanceEnabled");
		this.documentLockEnabled = object.getBoolean("documentLockEnabled");
		this.fulltextEnabled = object.getBoolean("fulltextEnabled");
		this.preventRestAccess = object.getBoolean("preventRestAccess");
		this.tableVersion = object.getInt("tableVersion");
		this.tableCustomizationVersion = object.getInt("tableCustomizationVersion");
		JsonObject jAcl = object.getObject("acl");
		this.acl = jAcl!=null ? new _DatabaseACL().fromJson(jAcl) : null;
		JsonObject jFt = object.getObject("ftSearch");
		this.ftSearch = jFt!=null ? new _FtSearch().fromJson(jFt) : null;
		// A field name used twice is recorded as a read error and reported by _validate.
		this.fields = readFieldMap(object.get("fields"));
		// The stores are replaced, not merged. Reserved stores return only through _init.
		this.stores = new LinkedHashMap<String,_Store>();
		Object jStores = object.get("stores");
		if(jStores instanceof List<?>) {
			for(Object o: (List<?>)jStores) {
				// Stores in an array carry their own id. With a map, the key names a store only
				// when it has no id.
				putStore(readStore(o), null);
			}
		} else if(jStores instanceof Map<?,?>) {
			for(Map.Entry<?,?> e: ((Map<?,?>)jStores).entrySet()) {
				putStore(readStore(e.getValue()), (String)e.getKey());
			}
		} else if(jStores!=null) {
			// Recorded and reported by _validate instead of thrown, so the rest of the definition
			// is still read.
			readError("Invalid stores {0} in database {1}", jStores, id);
		}
		return this;
	}

	private _Store readStore(Object o) throws JsonException {
		JsonObject jStore = JsonUtil.asObject(o);
		if(jStore==null) {
			// The entry is skipped, and the error is reported by _validate.
			readError("Invalid store definition {0} in database {1}", o, id);
			return null;
		}
		return new _Store().fromJson(jStore);
	}

	private void putStore(_Store st, String key) {
		if(st==null) {
			return;
		}
		if(StringUtil.isEmpty(st.getId())) {
			st.setId(key);
		}
		if(StringUtil.isEmpty(st.getId())) {
			readError("A store of database {0} has no name", id);
		} else if(stores.put(st.getId(), st)!=null) {
			readError("Store {0} is defined twice in database {1}", st.getId(), id);
		}
	}

	/**
	 * @param database when not null, the rights of its user are added (canAccess,
	 * canReadDocument, canCreateDocument, canUpdateDocument, canDeleteDocument, canManage)
	 */
	public JsonObject asJson(Database database) throws JsonException {
		JsonObject o = new JsonObject.LinkedMap();
		o.putString("id", id);
		o.putStringDef("label", label);
		o.putInt("version", version);
		o.putStringDef("replicaId", replicaId);
		o.putStringDef("timeZone", timeZone);
		o.putIntDef("documentSecurity", documentSecurity);
		o.putBooleanDef("replicationEnabled", replicationEnabled);
		o.putBooleanDef("instanceEnabled", instanceEnabled);
		o.putBooleanDef("documentLockEnabled", documentLockEnabled);
		o.putBooleanDef("fulltextEnabled", fulltextEnabled);
		o.putBooleanDef("preventRestAccess", preventRestAccess);
		o.putIntDef("tableVersion", tableVersion);
		o.putIntDef("tableCustomizationVersion", tableCustomizationVersion);
		if(acl!=null) {
			o.put("acl", acl.asJson());
		}
		if(ftSearch!=null) {
			o.put("ftSearch", ftSearch.asJson());
		}
		if(!fields.isEmpty()) {
			o.put("fields", writeFields(fields.values()));
		}
		// Stores are always written as an object keyed by id, even when they were read from an
		// array. fromJson reads both forms.
		JsonObject jStores = new JsonObject.LinkedMap();
		synchronized(stores) {
			for(_Store st: stores.values()) {
				jStores.put(st.getId(), st.asJson());
			}
		}
		o.put("stores", jStores);
		if(database!=null) {
			boolean read = database.canReadDocument();
			boolean create = database.canCreateDocument();
			// A user can access the database when they can read, create or manage. For example, a
			// user with create right only has canAccess true and canReadDocument false.
			o.putBoolean("canAccess", read || create || database.canManage());
			o.putBoolean("canReadDocument", read);
			o.putBoolean("canCreateDocument", create);
			o.putBoolean("canUpdateDocument", database.canUpdateDocument());
			o.putBoolean("canDeleteDocument", database.canDeleteDocument());
			o.putBoolean("canManage", database.canManage());
		}
		return o;
	}
}
