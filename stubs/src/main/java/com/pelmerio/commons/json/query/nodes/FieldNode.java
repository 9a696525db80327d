// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.json.jsonpath.JsonPath;
import com.pelmerio.commons.json.jsonpath.JsonPathFactory;
import com.pelmerio.commons.json.query.QueryContext;

import java.util.Date;
import java.util.TimeZone;

/**
 * Reads a field; its child node, if any, is then applied to the field value (for example the
 * condition in {"age":{"$gt":10}}).
 */
public abstract class FieldNode extends _UnaryOp {

	/**
	 * A field read through a JSON path from the value passed in ("name", "address.city").
	 */
	public static class BasePathNode extends FieldNode {
		private String path;
		private JsonPath jsonPath;

		public BasePathNode(Node node, String path) throws JsonException {
			super(node);
			this.path = path;
			this.jsonPath = JsonPathFactory.get(path);
		}
		@Override
		public String getPath() {
			return path;
		}
		public JsonPath getJsonPath() {
			return jsonPath;
		}
		@Override
		public Object execute(QueryContext queryContext, Object context) throws JsonException {
			Object value = context!=null ? jsonPath.readValue(context) : null;
			return getNode()!=null ? getNode().execute(queryContext,value) : value;
		}
	}

	public FieldNode(Node node) {
		super(node);
	}

	public abstract String getPath();

	/**
	 * The declared type of the field (JsonUtil value type codes), -1 when unknown.
	 */
	public int getType() {
		return -1;
	}

	protected String dateToString(Date date, TimeZone timeZone) {
		return date!=null ? JsonUtil.dateToString(date,timeZone) : null;
	}

	/**
	 * The path, as createFieldNode reads it back (fields are saved this way).
	 */
	@Override
	public String toString() {
		return getPath();
	}
}
