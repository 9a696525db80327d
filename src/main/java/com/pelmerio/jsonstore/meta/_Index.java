package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.Messages;
import com.pelmerio.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Definition of an index of a store.
 * <p>
 * Each document of the store gets an entry in the index, whose key is computed from the key
 * fields and whose value is a JSON object computed from the value fields. The query fields are
 * stored with the entry so that queries on the index can use them.
 * <pre>
 * { "label":"By name", "keys":[{"name":"lastName","path":"lastName"}], "values":["firstName"], "uniqueKey":true }
 * </pre>
 * A field given as a string is a string field of that name, read from that path.
 */
public class _Index extends _Base {

	private String id;
	private String label;
	private List<_Field> keys = new ArrayList<_Field>();
	private List<_Field> values = new ArrayList<_Field>();
	private Map<String,_Field> fields = new java.util.LinkedHashMap<String,_Field>();
	private boolean uniqueKey;

	private _Store store;	// Set by _init
	/**
	 * -1 until _init has run, and stays -1 for an index with zero or several key fields.
	 */
	private int simpleKeyType = -1;

	public _Index() {
	}

	public _Index(String id) {
		this.id = id;
	}

	/**
	 * Copy an index definition.
	 */
	public _Index(_Index index) throws JsonException {
		// The copy is rebuilt from JSON, which does not hold the store link, so it has no store
		// and simpleKeyType is -1 until _init is called.
		fromJson(index.asJson());
	}

	// ======================================================================
	// Tree node
	// ======================================================================

	public void _init(_Store store) throws JsonException {
		this.store = store;
		_init();
	}

	@Override
	public void _init() throws JsonException {
		super._init();
		for(_Field f: keys) {
			f._init();
		}
		for(_Field f: values) {
			f._init();
		}
		for(_Field f: fields.values()) {
			f._init();
		}
		// A single key is stored as a simple value of its type
		simpleKeyType = keys.size()==1 ? keys.get(0).getType() : -1;
	}

	@Override
	public void _validate(Messages msg) {
		super._validate(msg);
		String owner = StringUtil.format("index {0}",id);
		if(StringUtil.isEmpty(id)) {
			// The store is null when validating before _init(_Store), and the message then names
			// no store.
			msg.error("An index of store {0} has no name", store!=null ? store.getId() : null);
		} else if(id.length()>_Store.MAX_NAME_LENGTH) {
			msg.error("The name of index {0} is longer than {1} characters", id, _Store.MAX_NAME_LENGTH);
		}
		// This is only reported here; _init accepts an index without keys and leaves simpleKeyType
		// at -1.
		if(keys.isEmpty()) {
			msg.error("Index {0} has no key", id);
		}
		validateFields(msg, owner, keys);
		validateFields(msg, owner, values);
		validateFields(msg, owner, fields.values());
	}

	// ======================================================================
	// Index configuration
	// ======================================================================

	public String getId() {
		return id;
	}
	public _Index setId(String id) {
		this.id = id;
		return this;
	}

	public String getLabel() {
		return StringUtil.isNotEmpty(label) ? label : id;
	}
	public _Index setLabel(String label) {
		this.label = label;
		return this;
	}

	public _Store getStore() {
		return store;
	}

	public List<_Field> getKeys() {
		return keys;
	}
	public _Index addKey(_Field key) {
		keys.add(key);
		return this;
	}

	public List<_Field> getValues() {
		return values;
	}
	public _Index addValue(_Field value) {
		values.add(value);
		return this;
	}

	public Map<String,_Field> getQueryFields() {
		return fields;
	}
	public _Index addQueryField(_Field field) {
		// Fields are keyed by name, so a second field with the same name replaces the first and
		// keeps its position in the map.
		fields.put(field.getName(), field);
		return this;
	}
	/**
	 * @return the query field stored with the index entries, or null
	 */
	public _Field getQueryField(String name) {
		return fields.get(name);
	}

	/**
	 * @return true if a key can only have one entry in the index
	 */
	public boolean isUniqueKey() {
		return uniqueKey;
	}
	public _Index setUniqueKey(boolean uniqueKey) {
		this.uniqueKey = uniqueKey;
		return this;
	}

	/**
	 * @return the type of the key when the index has a single key field (_Field.TYPE_*), -1 when
	 * the key is an array of values
	 */
	public int getSimpleKeyType() {
		return simpleKeyType;
	}

	/**
	 * @return true if the entries of the documents must be computed again
	 */
	public boolean shouldRecalculate(_Index oldIndex) {
		// A change of uniqueKey alone forces a recomputation, while a change of label never does.
		if(oldIndex==null || uniqueKey!=oldIndex.uniqueKey) {
			return true;
		}
		return _Field.shouldRecalculateFields(oldIndex.keys, keys)
				|| _Field.shouldRecalculateFields(oldIndex.values, values)
				|| _Field.shouldRecalculateFields(oldIndex.fields, fields);
	}

	@Override
	public String toString() {
		return StringUtil.format("Index {0}", id);
	}

	// ======================================================================
	// JSON access
	// ======================================================================

	public _Index fromJson(JsonObject object) throws JsonException {
		if(object.containsKey("id")) {
			// The id is only replaced when present, so one set by the constructor or taken from
			// the indexes map key is kept.
			this.id = object.getString("id");
		}
		// All other members are replaced as a whole, not merged with the current ones.
		this.label = object.getString("label");
		this.keys = readFields(object.get("keys"), new ArrayList<_Field>());
		this.values = readFields(object.get("values"), new ArrayList<_Field>());
		this.fields = readFieldMap(object.get("fields"));
		this.uniqueKey = object.getBoolean("uniqueKey");
		return this;
	}

	public JsonObject asJson() throws JsonException {
		JsonObject o = new JsonObject.LinkedMap();
		o.putString("id", id);
		o.putStringDef("label", label);
		o.put("keys", writeFields(keys));
		// "keys" is always written, even when empty; values and query fields only when there are
		// some.
		if(!values.isEmpty()) {
			o.put("values", writeFields(values));
		}
		if(!fields.isEmpty()) {
			o.put("fields", writeFields(fields.values()));
		}
		o.putBooleanDef("uniqueKey", uniqueKey);
		return o;
	}
}
