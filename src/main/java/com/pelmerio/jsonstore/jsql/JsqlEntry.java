package com.pelmerio.jsonstore.jsql;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;

/**
 * One row read by a JSQL cursor.
 */
public interface JsqlEntry {

	/**
	 * @return the position of the row, from 0
	 */
	int getPosition() throws JsonException;

	/**
	 * @param index the column index, from 0
	 */
	Object getColumn(int index) throws JsonException;

	/**
	 * The same row value as getColumn(int), found by the column's name instead of its position.
	 */
	Object getColumn(String columnName) throws JsonException;

	/**
	 * @return the row as an object of column name/value
	 */
	JsonObject getObject() throws JsonException;

	/**
	 * @return the row as an array of values
	 */
	JsonArray getArray() throws JsonException;
}
