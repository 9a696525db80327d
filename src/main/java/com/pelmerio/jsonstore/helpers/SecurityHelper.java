/*
 * Reads and edits the reader and writer access lists kept as two top-level properties of a
 * document's JSON object. Most work is passed to the shared routines of SystemFieldHelper. Each
 * operation comes in two forms: one without a subfield, which acts on the property itself, and one
 * with a subfield, which acts on the named branch inside an object-valued property. The two
 * property names are fixed for each instance by the constructor, so one helper only ever touches
 * one layout. Counting walks the raw property value directly rather than going through the shared
 * getters.
 */
package com.pelmerio.jsonstore.helpers;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Document;

import java.util.Iterator;

//
//  Document security APIs.
//
//  A document might have some security information that defines a reader access list
//  and a writer access list.
//
//  Notice that the read/write access list can be <code>null</code>, a String, an Array, or an Object.
//  If it is an object, then there is another layer where each key holds its own access entries.
//
//  The methods accept a <code>subfield</code> parameter as of which branch they use/modify.
//
public class SecurityHelper extends SystemFieldHelper {
	public static final boolean SESSION_READONLY_GET = true;

	private String readerField;
	private String writerField;

	/**
	 * Uses the standard _readers/_writers property names.
	 */
	public SecurityHelper(Document document) throws JsonException {
		this(document,true);
	}

	public SecurityHelper(Document document, boolean standard) throws JsonException {
		super(document);
		// Either the standard field layout or the alternate one, which is 
		// the same with an extra e in the system properties.
		if(standard) {
			readerField = "_readers";
			writerField = "_writers";
		} else {
			readerField = "_ereaders";
			writerField = "_ewriters";
		}
	}

	/**
	 * Returns the raw JSON array or string, or null when the list is absent; throws when the
	 * property holds any other type, including an object, because no subfield is given.
	 */
	public Object getReaders() throws JsonException {
		return getValue(readerField,null);
	}
	/**
	 * Never returns null: a single string becomes a one-element array and an absent list an empty
	 * one.
	 */
	public String[] getReadersAsArray() throws JsonException {
		return getValueAsArray(readerField,null);
	}
	public Object getReaders(String subfield) throws JsonException {
		return getValue(readerField,subfield);
	}
	public String[] getReadersAsArray(String subfield) throws JsonException {
		return getValueAsArray(readerField,subfield);
	}

	public Object getWriters() throws JsonException {
		return getValue(writerField,null);
	}
	public String[] getWritersAsArray() throws JsonException {
		return getValueAsArray(writerField,null);
	}
	public Object getWriters(String subfield) throws JsonException {
		return getValue(writerField,subfield);
	}
	public String[] getWritersAsArray(String subfield) throws JsonException {
		return getValueAsArray(writerField,subfield);
	}
	
	/**
	 * True only when getEntryCount is zero, which includes a document with neither property or
	 * with only empty arrays and objects.
	 */
	public boolean isEmpty() throws JsonException {
		if(getEntryCount()==0) {
			return true;
		}
		return false;
	}

	public int getEntryCount() throws JsonException {
		return getReadersCount()+getWritersCount();
	}
	/**
	 * Counts from the raw property through calcCount, so unlike the getters an object-valued list
	 * is accepted and all its branches are added up instead of throwing.
	 */
	public int getReadersCount() throws JsonException {
		return calcCount(getJsonFactory().getProperty(getJson(), readerField));
	}
	public int getWritersCount() throws JsonException {
		return calcCount(getJsonFactory().getProperty(getJson(), writerField));
	}
	/**
	 * Arrays count their items, a single string counts 1, and an object sums the counts of its
	 * branches recursively. For example, {"a":["x","y"],"b":"z"} counts 3.
	 */
	private int calcCount(Object field) throws JsonException {
		int c = 0;
		if(getJsonFactory().isArray(field)) {
			// Every array item counts, whether or not it is a string.
			return getJsonFactory().getArrayCount(field);
		}
		if(getJsonFactory().isObject(field)) {
			for(Iterator<Object>it=getJsonFactory().iterateObjectValues(field);it.hasNext();) {
				Object v = it.next();
				c += calcCount(v);
			}
			return c;
		}
		if(getJsonFactory().isString(field)) {
			return 1;
		}
		// Anything else, such as a number, boolean or null, counts as 0.
		return c;
	}

	public boolean hasReader(String dn) throws JsonException {
		return hasValue(readerField,null,dn);
	}
	/**
	 * Returns false rather than throwing when the list is absent, or when a subfield is asked for
	 * but the property is not an object.
	 */
	public boolean hasReader(String subfield, String dn) throws JsonException {
		return hasValue(readerField,subfield,dn);
	}
	/**
	 * Adds dn only if it is not already present; a missing list is created as an array, and a
	 * single string turns into a two-item array.
	 */
	public void addReader(String dn) throws JsonException {
		addUniqueValue(readerField,null,dn);
	}
	public void addReader(String subfield, String dn) throws JsonException {
		addUniqueValue(readerField,subfield,dn);
	}
	/**
	 * Replaces the list: the property is removed first and then each reader is added uniquely, so
	 * ["a","b","a"] is stored as ["a","b"].
	 */
	public void setReaders(String[] readers) throws JsonException {
		setValues(readerField,null,readers);
	}
	public void setReaders(String subfield, String[] readers) throws JsonException {
		setValues(readerField,subfield,readers);
	}
	/**
	 * An array only loses the matching item and may remain empty, while a matching single string
	 * removes the whole property or branch.
	 */
	public void removeReader(String dn) throws JsonException {
		removeValue(readerField,null,dn);
	}
	public void removeReader(String subfield, String dn) throws JsonException {
		removeValue(readerField,subfield,dn);
	}
	
	/**
	 * The writer methods mirror the reader methods above, on the writer property.
	 */
	public boolean hasWriter(String dn) throws JsonException {
		return hasValue(writerField,null,dn);
	}
	public boolean hasWriter(String subfield, String dn) throws JsonException {
		return hasValue(writerField,subfield,dn);
	}
	public void addWriter(String dn) throws JsonException {
		addUniqueValue(writerField,null,dn);
	}
	public void addWriter(String subfield, String dn) throws JsonException {
		addUniqueValue(writerField,subfield,dn);
	}
	public void setWriters(String[] writers) throws JsonException {
		setValues(writerField,null,writers);
	}
	public void setWriters(String subfield, String[] writers) throws JsonException {
		setValues(writerField,subfield,writers);
	}
	public void removeWriter(String dn) throws JsonException {
		removeValue(writerField,null,dn);
	}
	public void removeWriter(String subfield, String dn) throws JsonException {
		removeValue(writerField,subfield,dn);
	}

	public void addEntry(String dn, boolean readOnly) throws JsonException {
		addEntry(null, dn, readOnly);
	}
	/**
	 * An empty or null dn is ignored; readOnly picks the reader list and otherwise the writer
	 * list, e.g. addEntry("x","u1",true) adds u1 to the x branch of the reader property.
	 */
	public void addEntry(String subfield, String dn, boolean readOnly) throws JsonException {
		if(StringUtil.isNotEmpty(dn)) {
			if(readOnly) {
				addReader(subfield,dn);
			}else {
				addWriter(subfield,dn);
			}
		}
	}

	public void removeAll() throws JsonException {
		removeAllReaders();
		removeAllWriters();
	}
	public void removeAllReaders() throws JsonException {
		removeAllReaders(null);
	}
	/**
	 * An empty subfield deletes the whole reader property; otherwise only that branch is removed,
	 * and getObject throws if the property holds a non-object value.
	 */
	public void removeAllReaders(String subfield) throws JsonException {
		if(StringUtil.isEmpty(subfield)) {
		   getJsonFactory().removeProperty(getJson(),readerField);
		} else {
			Object o = getObject(getJson(),readerField);
			if(StringUtil.isNotEmpty(subfield)&&o!=null) {
				getJsonFactory().removeProperty(o,subfield);
			}
		}
	}
	public void removeAllWriters() throws JsonException {
		removeAllWriters(null);
	}
	/**
	 * Same as removeAllReaders(String), for the writer property.
	 */
	public void removeAllWriters(String subfield) throws JsonException {
		if(StringUtil.isEmpty(subfield)) {
		   getJsonFactory().removeProperty(getJson(),writerField);
		} else {
			Object o = getObject(getJson(),writerField);
			if(StringUtil.isNotEmpty(subfield)&&o!=null) {
				getJsonFactory().removeProperty(o,subfield);
			}
		}
	}
	
	/**
	 * Removes dn from both the reader and the writer lists at the top level; an empty dn is
	 * ignored.
	 */
	public void removeEntry(String dn) throws JsonException {
		if(StringUtil.isNotEmpty(dn)){
			removeReader(null,dn);
			removeWriter(null,dn);
		}
	}
	/**
	 * Same, but within the given subfield of each list.
	 */
	public void removeEntry(String subfield, String dn) throws JsonException {
		if(StringUtil.isNotEmpty(dn)) {
			removeReader(subfield,dn);
			removeWriter(subfield,dn);
		}
	}
}
