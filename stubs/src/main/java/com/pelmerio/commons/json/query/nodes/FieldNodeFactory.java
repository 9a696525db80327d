// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;

/**
 * Creates the node reading a field of the JSON value. The base factory reads a (dotted) path;
 * parsers may supply a factory knowing other kinds of fields.
 */
public class FieldNodeFactory {
	public static final FieldNodeFactory instance = new FieldNodeFactory();

	public FieldNode createFieldNode(String path) throws JsonException {
		return createFieldNode(null,path);
	}

	/**
	 * @param node node applied to the field value (a condition), or null to return the value
	 */
	public FieldNode createFieldNode(Node node, String fieldName) throws JsonException {
		return new FieldNode.BasePathNode(node,fieldName);
	}
}
