/*
 * Abstract base for computed document fields: each subclass produces a raw value from a JSON
 * document in execute, and convertToType coerces that value, or each element of a list in place,
 * to the field's declared type using the database's time zone. Definitions round-trip through
 * fromJson and asJson, and createField maps an integer "_class" attribute to an empty subclass
 * instance whose fromJson can then fill it. shouldRecalculate and the static
 * shouldRecalculateFields compare old and new definitions so stored values can be recomputed when
 * a definition changes.
 */
package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.JsonDBException;

import java.util.List;
import java.util.Map;

/**
 * Abstract field implementation.
 */
public abstract class _Field extends _Base {
	
	public static final int TYPE_STRING = 0;
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_BOOLEAN = 2;
	public static final int TYPE_TIMESTAMP = 3;
	
	public static final int MAX_TEXT_LENGTH = 128;		// Max length for a string
	
	// The name of the field
	private String name;
	// The type of the field
	private int type;
	// The multiple flag of the field
	private boolean multiple;
	// The version of the field
	private int version;

	/**
	 * Name starts as an empty string rather than null; the other fields keep Java defaults, so
	 * type is 0 (TYPE_STRING), multiple is false and version is 0.
	 */
	public _Field() {
		this.name = "";
	}
	
	public _Field(String name, int type, boolean multiple) throws JsonException {
		this();
		this.name = name;
		this.type = type;
		this.multiple = multiple;
	}
	
	/**
	 * Only type, multiplicity and version are compared; the name is not, so a rename alone does
	 * not report a change here. Subclasses combine this with their own checks.
	 */
	public boolean shouldRecalculate(_Field oldField) {
		if(type!=oldField.type || multiple!=oldField.multiple || version!=oldField.version) {
			return true;
		}
		return false;
	}

	// ======================================================================
    // Field configuration
    // ======================================================================
	
	public String getName() {
		return this.name;
	}

	public int getType() {
		return type;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public int getVersion() {
		return version;
	}
	
	/**
	 * Bumping the version makes shouldRecalculate report a change even when type and multiplicity
	 * stay the same.
	 */
	public void setVersion(int version) {
		this.version = version;
	}
	
	// ======================================================================
    // Actual method to access property values from JSON
    // ======================================================================
	
	public abstract Object execute(Database database, QueryContext parent, Object json) throws JsonException;
	
	/**
	 * A List is converted element by element with set, so the same list comes back holding coerced
	 * values and must accept set. Any other value, including null, is coerced directly.
	 */
	public Object convertToType(Database database, Object value) throws JsonException {
		if(value instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<Object> l = (List<Object>)value;
			for(int i=0; i<l.size(); i++) {
				l.set(i, _convertValue(database, l.get(i)));
			}
			return l;
		} else {
			return _convertValue(database, value);
		}
	}
	/**
	 * Reads the database's time zone for every value, so database must not be null.
	 */
	private Object _convertValue(Database database, Object value) throws JsonException {
		return JsonUtil.coerceType(type, value, database.getJavaTimeZone());
	}
	
    // ======================================================================
    // Tree node
    // ======================================================================

    public _Field fromJson(JsonObject object) throws JsonException {
		this.name = object.getString("name");
		this.type = object.getInt("type");
		this.multiple = object.getBoolean("multiple");
		this.version = object.getInt("version");
        return this;
    }
	
	/**
	 * Writes the same four keys fromJson reads; subclasses add their own keys to the returned
	 * object.
	 */
	public JsonObject asJson() throws JsonException {
		JsonObject jField = new JsonObject();
		jField.putString("name", getName());
		jField.putIntDef("type", getType());
		jField.putBooleanDef("multiple", isMultiple());
		jField.putIntDef("version", version);
		return jField;
	}
	
	static _Field createField(JsonObject jField) throws JsonException {
		// Find the class from the '_class' attribute
		int type = jField.getInt("_class");
		// 0 maps to a path field, 1 to a function field and 2 to a query field; any other code
		// throws JsonDBException with the code in the message.
		switch(type) {
			case 0:  return new _FieldPath();
			case 1:  return new _FieldFunction();
			case 2: return new _FieldQuery();
			default: throw new JsonDBException(null,"Unknown field type {0}", type);
		}
	}
	
	/**
	 * Verify if field lists are different. When one of the entry is different,
	 * we return "true". 
	 * @param oldFields the previous fields
	 * @param newFields the updated fields
	 * @return whether or not the fields should be recalculated on all documents
	 */
	public static boolean shouldRecalculateFields(List<_Field> oldFields, List<_Field> newFields) {
		// A null list counts as empty, so null against empty is no change, while sizes 2 and 3
		// mean recalculation.
		int c1 = oldFields!=null ? oldFields.size() : 0;
		int c2 = newFields!=null ? newFields.size() : 0;
		if(c1!=c2) {
			return true;
		}
		if(c1>0) {
			for(int i=0; i<c1; i++) {
				_Field f1 = oldFields.get(i);
				_Field f2 = newFields.get(i);
				// Fields are matched by position, so the same fields in a new order report a
				// change, as does a null entry in the new list.
				if(f2==null || f1.shouldRecalculate(f2)) return true;
			}
			return false;
		} else {
			return false;
		}
	}
	public static boolean shouldRecalculateFields(Map<String,_Field> oldFields, Map<String,_Field> newFields) {
		int c1 = oldFields!=null ? oldFields.size() : 0;
		int c2 = newFields!=null ? newFields.size() : 0;
		if(c1!=c2) {
			return true;
		}
		if(c1>0) {
			// Fields are matched by the old field's getName, not the map key, so order does not
			// matter. Example: old {a} and new {b} both have size 1, get("a") returns null, and
			// the result is true.
			for(Map.Entry<String,_Field> e: oldFields.entrySet()) {
				_Field f1 = e.getValue();
				_Field f2 = newFields.get(f1.getName());
				if(f2==null || f1.shouldRecalculate(f2)) return true;
			}
			return false;
		} else {
			return false;
		}
		
	}


}
