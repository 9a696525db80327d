/*
 * Field whose value is read from one fixed path in the document. The path string becomes a
 * FieldNode through QueryFieldNodeFactory, either in the path constructor or in fromJson. execute
 * runs that node against the document and coerces the result. asJson writes only the node's path,
 * so the node is rebuilt from it when the definition is read back.
 */
package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.FieldNode;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.query.nodes.QueryFieldNodeFactory;

/**
 * Represents a field based on a fixed path.
 */
public class _FieldPath extends _Field {
	
	/**
	 * Set by the path constructor or by fromJson; execute, shouldRecalculate and asJson all read
	 * it.
	 */
	private FieldNode node;

	public _FieldPath() {
	}
	
	/**
	 * Constructor
	 * @param name field name
	 * @param type field type
	 * @param multiple multi-valued flag
	 * @param path field path
	 */
	public _FieldPath(String name, int type, boolean multiple, String path) throws JsonException {
		super(name,type,multiple);
		this.node = QueryFieldNodeFactory.instance.createFieldNode(path);
	}
	
	public FieldNode getFieldNode() {
		return node;
	}
    
    @Override
	public boolean shouldRecalculate(_Field oldField) {
		// A field of another subclass always counts as changed; otherwise the inherited checks
		// apply and then the two path strings are compared.
		if(oldField instanceof _FieldPath) {
			_FieldPath f = (_FieldPath)oldField;
			if(super.shouldRecalculate(oldField) || !StringUtil.equals(node.getPath(),f.node.getPath())) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

    // ======================================================================
    // Actual method to access property values from JSON
    // ======================================================================

	public Object execute(Database database, QueryContext parent, Object json) throws JsonException {
		FieldNode fn = getFieldNode();
		// The raw result, possibly a List, goes through convertToType, which coerces list elements
		// in place.
		return convertToType(database,fn.execute(parent,json));
	}
    
    // ======================================================================
    // Tree node
    // ======================================================================

    @Override
    public _FieldPath fromJson(JsonObject object) throws JsonException {
    	super.fromJson(object);
    	node = QueryFieldNodeFactory.instance.createFieldNode(object.getString("path"));
        return this;
    }

    @Override
    public JsonObject asJson() throws JsonException {
    	JsonObject jField = super.asJson();
    	jField.putString("path", node.getPath());
        return jField;
    }

}
