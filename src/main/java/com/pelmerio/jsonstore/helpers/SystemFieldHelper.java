/*
 * Provides the shared machinery for system properties of a document's JSON. Each such property
 * holds a single string, an array of strings, or an object whose branches each hold such a value.
 * Most operations start from getJson, which requires the document's value to be a JSON object, and
 * may then descend one level into a named subfield before reading or changing the value there.
 * Values are inspected and changed through the JsonFactory taken from the document's session at
 * construction. Additions keep values unique through indexOf, and a single string becomes an array
 * only when a second value is added.
 */
package com.pelmerio.jsonstore.helpers;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.JsonDBException;

//
//  Helper class for the system fields.
//
public class SystemFieldHelper {
	private Document document;
	private JsonFactory factory;
	public SystemFieldHelper(Document jsonDocument) throws JsonException {
		this.document = jsonDocument;
		this.factory = jsonDocument.getSession().getJsonFactory();
	}
	public JsonFactory getJsonFactory() {
		return factory;
	}
	public Document getDocument() throws JsonException {
		return document;
	}
	/**
	 * Read from the document on every call rather than cached; throws a JsonDBException naming the
	 * value's class, or <null>, when it is not an object.
	 */
	public Object getJson() throws JsonException {
		Object json = document.getJson();
		if( !factory.isObject(json) ) {
			throw new JsonDBException(null,"JSON value is not an object, {0}",json!=null?json.getClass():"<null>");
		}
		return json;
	}
	public Object getSystemField(String systemFieldName) throws JsonException {
		return getObject(getJson(),systemFieldName);
	}
	/**
	 * Returns the property when the factory reports it null or when it is an object, and throws
	 * for any other value, so callers can check for null before descending.
	 */
	protected Object getObject(Object parent, String fieldName) throws JsonException {
		Object field = factory.getProperty(parent,fieldName); 
		if( !factory.isNull(field) ) {
			if( !factory.isObject(field) ) {
				throw notObjectException(field);
			}
		}
		return field;
	}
	// Return the number of actual values in a system property.
	public Object getValueCount(String systemField, String subField) throws JsonException {
		// Returns 0 when the system field is absent but null when a requested subfield is absent;
		// a string counts 1, an array its item count, and a subfield lookup on a non-object
		// throws. For example {"_tags":["a","b"]} gives 2.
		Object v = getJson();
				v = factory.getProperty(v,systemField);
		if(!factory.isNull(v)) {
			if(StringUtil.isNotEmpty(subField)) {
				if(!factory.isObject(v)) {
					throw notObjectException(v);
				}
				v = factory.getProperty(v,subField);
			}
			if (factory.isNull(v)) {
				return null;
			}
			if(factory.isArray(v)) {
				return factory.getArrayCount(v);
			}
			if(factory.isString(v)) {
				return 1;
			}
			throw notValueException(v);
		}
		return 0;
	}

	/**
	 * Returns the stored array or string itself, or null when the field or subfield is absent;
	 * other types throw, as does asking for a subfield of a non-object field.
	 */
	protected Object getValue(String systemField, String subField) throws JsonException {
		Object v = getJson();
				v = factory.getProperty(v,systemField);
		if(!factory.isNull(v)) {
			if(StringUtil.isNotEmpty(subField)) {
				if(!factory.isObject(v)) {
					throw notObjectException(v);
				}
				v = factory.getProperty(v,subField);
			}
			if (factory.isNull(v)) {
				return null;
			}
			if(factory.isArray(v)||factory.isString(v)) {
				return v; 
			}
			throw notValueException(v);
		}
		return null;
	}
	/**
	 * Copies each array item through factory.getString; a lone string yields a one-element array,
	 * and absence yields the shared empty array instead of null.
	 */
	protected String[] getValueAsArray(String systemField, String subField) throws JsonException {
		Object v = getValue(systemField, subField);
		if(factory.isArray(v)) {
			int c = factory.getArrayCount(v);
			String[] res = new String[c];
			for(int i=0; i<c; i++) {
				res[i] = factory.getString(factory.getArrayItem(v,i));
			}
			return res;
		} else if(factory.isString(v)) {
			return new String[]{factory.getString(v)};
		} else {
			return StringArray.EMPTY_ARRAY; // Provide a non-null instance
		}
	}
	/**
	 * Removing first makes the new list replace the old one; because addUniqueValue then rebuilds
	 * the container, even a single value ends up as a one-item array, not a string.
	 */
	protected void setValues(String systemField, String subField, String[] values) throws JsonException {
		removeField(systemField, subField);
		if(StringArray.isNotEmpty(values)) {
			for(int i=0; i<values.length; i++) {
				addUniqueValue(systemField, subField, values[i]);
			}
		}
	}

	/**
	 * Creates a missing container first: an array when there is no subfield, or an object to hold
	 * the branch when there is one. If the value is not already present it is appended to an
	 * array, stored as a new one-item array in a null slot, or combined with an existing string,
	 * so "x" plus "y" becomes ["x","y"]. Duplicates are skipped; a non-object parent for a
	 * subfield, or a slot of another type, throws.
	 */
	protected void addUniqueValue(String systemField, String subField, String value) throws JsonException {
		Object json = getJson();
		String field = systemField;
		Object v = factory.getProperty(json,field); 
		if( factory.isNull(v) ) {
			if(StringUtil.isEmpty(subField)) {
				v = factory.createArray();
				factory.setProperty(json, field, v);
			} else {
				v = factory.createObject();
				factory.setProperty(json, field, v);
			}
		}
		if(StringUtil.isNotEmpty(subField)){
			if(!factory.isObject(v)) {
				throw notObjectException(v);
			}
			json = v;
			field = subField;
			v = factory.getProperty(json,field);
		}
		if( indexOf(v,value)<0 ) {
			if(factory.isArray(v)) {
				factory.addArrayItem(v, value);
			} else if(factory.isNull(v)) {
				Object array = factory.createArray();
				factory.addArrayItem(array, value);
				factory.setProperty(json,field, array);
			} else if(factory.isString(v)) {
				// Magic transformation from single value to array
				Object array = factory.createArray();
				factory.addArrayItem(array, v);
				factory.addArrayItem(array, value);
				factory.setProperty(json,field, array);
			} else {
				throw notValueException(v);
			}
		}
	}
	/**
	 * Unlike getValue, shape mismatches do not throw: an absent field, or a non-object field when
	 * a subfield is asked for, simply gives false.
	 */
	protected boolean hasValue(String systemField, String subField, String value) throws JsonException {
		Object json = getJson();
		String field = systemField;
		Object v = factory.getProperty(json,field); 
		if( factory.isNull(v) ) {
			return false;
		}
		if(StringUtil.isNotEmpty(subField)){
			if(!factory.isObject(v)) {
				return false;
			}
			json = v;
			field = subField;
			v = factory.getProperty(json,field);
		}
		return indexOf(v,value)>=0;
	}
	/**
	 * With a subfield only that branch is removed from the field's value; without one the whole
	 * system property goes.
	 */
	protected void removeField(String systemField, String subField) throws JsonException {
		Object json = getJson();
		if(StringUtil.isNotEmpty(subField)){
			Object v = factory.getProperty(json,systemField); 
			if( !factory.isNull(v) ) {
				factory.removeProperty(v,subField);
			}
		}else{
			factory.removeProperty(json,systemField);
		}
	}
	/**
	 * Only the first match is removed, which is enough as long as addUniqueValue keeps values
	 * unique. An array stays even when it becomes empty, while a matching single string deletes
	 * its property or branch.
	 */
	protected void removeValue(String systemField, String subField, String value) throws JsonException {
		Object json = getJson();
		String field = systemField;
		Object v = factory.getProperty(json,field); 
		if( factory.isNull(v) ) {
			return;
		}
		if(StringUtil.isNotEmpty(subField)){
			json = v;
			field = subField;
			v = factory.getProperty(json,field);
		}
		int idx = indexOf(v,value); 
		if( idx>=0) {
			if(factory.isArray(v)) {
				factory.removeArrayItem(v, idx);
			} else if(factory.isString(v)) {
				factory.removeProperty(json, field);
			} else {
				throw notValueException(v);
			}
		}
	}

	/**
	 * Leaves the property as an array: an array is returned unchanged, a string is wrapped and
	 * written back, a null slot gets a new empty array, and other types throw.
	 */
	protected Object makeArray(Object object, String subField) throws JsonException {
		// get object property fields
		Object value = factory.getProperty(object,subField);
		if( getJsonFactory().isArray(value) ) {
			return value;
		} 
		if( getJsonFactory().isString(value) ) {
			// A single string is wrapped in an array.
			Object array = factory.createArray();
			factory.addArrayItem(array,value);
			factory.setProperty(object, subField, array);
			return array;
		}
		if( getJsonFactory().isNull(value) ) {
			Object array = factory.createArray();
			factory.setProperty(object, subField, array);
			return array;
		}
		throw notValueException(value);
	}

	// Container is either null, a value or an array
	protected int indexOf(Object container, String value) throws JsonException {
		// Returns the index of the first string item equal to value, and treats a lone string as
		// index 0; non-string array items are skipped, and any other container gives -1. For
		// example ["a",3,"b"] searched for "b" gives 2.
		if(factory.isArray(container)) {
			int count = factory.getArrayCount(container);
			for(int i=0; i<count; i++) {
				Object item = factory.getArrayItem(container,i);
				if( item instanceof String ) {
					if(StringUtil.equals((String)item,value)) {
						return i;
					}
				}
			}
			return -1;
		}
		if( factory.isString(container) ) {
			if(StringUtil.equals((String)container,value)) {
				return 0;
			}
			return -1; 
		}
		return -1;
	}
	
	/**
	 * Both methods return the exception instead of throwing it, so callers write throw
	 * notObjectException(v); the message names the value's class or <null>.
	 */
	protected static JsonException notObjectException(Object object) throws JsonException {
		return new JsonDBException(null,"JSON value is not an object, {0}",object!=null?object.getClass():"<null>");
	}
	protected static JsonException notValueException(Object object) throws JsonException {
		return new JsonDBException(null,"JSON value is not an array or a string, {0}",object!=null?object.getClass():"<null>");
	}
}
