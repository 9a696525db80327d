package com.pelmerio.jsonstore.extensions;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Database;

/**
 * Java function computing the value of a field (see meta._FieldFunction), registered by name in
 * the extension registry.
 */
public interface FieldFunction {

	/**
	 * @return the name the field definitions refer to
	 */
	String getName();

	/**
	 * @param json the JSON content of the document
	 * @param parameter the parameter of the field definition, or null
	 * @return the value of the field
	 */
	Object execute(Database database, Object json, String parameter) throws JsonException;
}
