package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.Messages;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.JsonDBException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the database definition nodes (database, store, index, field...).
 * <p>
 * A definition is read from JSON (fromJson), initialized (_init) and then validated (_validate),
 * each node adding the errors it finds to the messages.
 */
public abstract class _Base {

	/**
	 * Errors found while reading the JSON (names missing or used twice), reported by _validate.
	 */
	private List<String> readErrors;

	/**
	 * Initialize the computed properties of this node, once it is read.
	 */
	public void _init() throws JsonException {
	}

	/**
	 * Add to msg the errors found in this node.
	 */
	public void _validate(Messages msg) {
		// readErrors stays null until readError first records one, so a node read without problems
		// adds nothing here.
		if(readErrors!=null) {
			for(String e: readErrors) {
				msg.error("{0}", e);
			}
		}
	}

	/**
	 * Record an error found while reading the JSON, reported by _validate.
	 */
	protected void readError(String fmt, Object... params) {
		if(readErrors==null) {
			readErrors = new ArrayList<String>();
		}
		readErrors.add(StringUtil.format(fmt, params));
	}

	// ======================================================================
	// Helpers for the definitions holding fields
	// ======================================================================

	/**
	 * Read a list of fields. An entry is either a field object, or a string taken as the path of
	 * a string field named after it.
	 */
	static List<_Field> readFields(Object jFields, List<_Field> fields) throws JsonException {
		if(jFields instanceof List<?>) {
			for(Object o: (List<?>)jFields) {
				fields.add(readField(o));
			}
		}
		return fields;
	}

	static _Field readField(Object o) throws JsonException {
		if(o instanceof String) {
			// The string is used both as the field name and as its path.
			return new _FieldPath((String)o, _Field.TYPE_STRING, false, (String)o);
		}
		JsonObject jField = JsonUtil.asObject(o);
		if(jField==null) {
			// Entries that are neither a string nor an object stop the reading instead of being
			// recorded as read errors.
			throw new JsonDBException(null,"Invalid field definition {0}",o);
		}
		return _Field.createField(jField).fromJson(jField);
	}

	/**
	 * Read a list of fields into a map by name; a name used twice is an error.
	 */
	Map<String,_Field> readFieldMap(Object jFields) throws JsonException {
		Map<String,_Field> map = new LinkedHashMap<String,_Field>();
		for(_Field f: readFields(jFields, new ArrayList<_Field>())) {
			// put returns the field already under that name. The later field replaces it, and the
			// duplicate is reported by _validate.
			if(map.put(f.getName(), f)!=null) {
				readError("Field {0} is defined twice in {1}", f.getName(), this);
			}
		}
		return map;
	}

	static JsonArray writeFields(Iterable<_Field> fields) throws JsonException {
		JsonArray a = new JsonArray();
		for(_Field f: fields) {
			a.put(f.asJson());
		}
		return a;
	}

	/**
	 * Check that every field has a name, and that no name is used twice.
	 */
	static void validateFields(Messages msg, String owner, Iterable<_Field> fields) {
		Set<String> names = new HashSet<String>();
		for(_Field f: fields) {
			// A field with no name is reported once and is not counted for duplicates. It is still
			// validated below.
			if(f.getName()==null || f.getName().isEmpty()) {
				msg.error("A field of {0} has no name", owner);
			} else if(!names.add(f.getName())) {
				msg.error("Field {0} is defined twice in {1}", f.getName(), owner);
			}
			f._validate(msg);
		}
	}
}
