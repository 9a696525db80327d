// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Iterator;

/**
 * Access to JSON values of a given representation (see JsonJavaFactory for plain Java objects).
 */
public interface JsonFactory {

	// Type checks
	boolean isNull(Object value);
	boolean isString(Object value);
	boolean isNumber(Object value);
	boolean isBoolean(Object value);
	boolean isObject(Object value);
	boolean isArray(Object value);

	// Values
	String getString(Object value) throws JsonException;
	double getNumber(Object value) throws JsonException;
	boolean getBoolean(Object value) throws JsonException;

	// Objects
	Object createObject() throws JsonException;
	boolean hasProperty(Object object, String name) throws JsonException;
	Object getProperty(Object object, String name) throws JsonException;
	void setProperty(Object object, String name, Object value) throws JsonException;
	void removeProperty(Object object, String name) throws JsonException;
	Iterator<String> iterateObjectProperties(Object object) throws JsonException;
	Iterator<Object> iterateObjectValues(Object object) throws JsonException;

	// Arrays
	Object createArray() throws JsonException;
	int getArrayCount(Object array) throws JsonException;
	Object getArrayItem(Object array, int index) throws JsonException;
	void addArrayItem(Object array, Object value) throws JsonException;
	void removeArrayItem(Object array, int index) throws JsonException;

	// Parsing and printing
	Object fromJson(String json) throws JsonException;
	Object fromJson(InputStream is) throws JsonException;
	String toJson(Object value) throws JsonException;
	String toJson(Object value, boolean compact) throws JsonException;
	void toJson(Writer writer, Object value, boolean compact) throws JsonException;
	void toJson(OutputStream os, Object value, boolean compact) throws JsonException;
}
