package com.pelmerio.jsonstore.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.nodes.FieldNode;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * A special field prefixed with @. The value is resolved with a call to {@link QueryFieldDocument#getQueryFieldValue(String)}.
 * What's behind is depending of the query execution: it could come from an index, a JSON document...
 * 
 */
public class QueryFieldNode extends FieldNode {

	public static final String _PREFIX = "@";

	private String fieldName;
	
	public QueryFieldNode(Node node, String fieldName) {
		super(node);
		// Strips the leading "@": "@id" is stored as "id". Callers must go through get, which
		// checks the prefix; a direct call with an empty name throws.
		this.fieldName = fieldName.substring(1);
	}
	
	public static QueryFieldNode get(Node node, String fieldName) {
		if(fieldName.startsWith(_PREFIX)) {
			return new QueryFieldNode(node,fieldName);
		}else {
			return null;
		}
	}

	public String getFieldName() {
		return fieldName;
	}
	
	@Override
	public String getPath() {
		// The path is the name without "@".
		return fieldName;
	}
	
	@Override
	public Object execute(QueryContext queryContext, Object context) throws JsonException {
		// The field is read from the query root, not from the context value passed in.
		Object root = queryContext.getRoot();
		if(root instanceof QueryFieldDocument) {
			Object value = ((QueryFieldDocument)root).getQueryFieldValue(fieldName);
			// The value found becomes the input of any chained node, for example a subfield path
			// after "@x".
			return (getNode()!=null) ? getNode().execute(queryContext, value) : value;
		}else {
			throw new QueryException(null,"Cannot evaluate query field name {0}, path {1}",
					new Object[]{fieldName, getPath()});
		}
	}
	
}
