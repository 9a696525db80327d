// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.query.factories.QueryParametersImpl;
import com.pelmerio.commons.json.query.nodes.Node;

import java.io.Closeable;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Context of a query evaluation: the root object (a document, a cursor entry...) that special
 * fields read from, the query parameters, and per-node data kept between rows (for example an
 * open cursor). Data that is Closeable is closed by endExecution().
 */
public class QueryContext {
	private Object root;
	private QueryParameters parameters;
	private Map<Node,Object> nodeData;

	public QueryContext() {
	}
	public QueryContext(Object root) {
		this.root = root;
	}
	public QueryContext(Object root, QueryParameters parameters) {
		this.root = root;
		this.parameters = parameters;
	}

	public Object getRoot() {
		return root;
	}
	protected void setRoot(Object root) {
		this.root = root;
	}

	public JsonFactory getJsonFactory() {
		return JsonJavaFactory.instance;
	}
	public TimeZone getTimeZone() throws JsonException {
		return TimeZone.getDefault();
	}

	/**
	 * The parameters given to the constructor or, when none, an empty set on the context's time
	 * zone (so $today and $now still work).
	 */
	public QueryParameters getParameters() throws JsonException {
		if(parameters==null) {
			parameters = new QueryParametersImpl(getTimeZone());
		}
		return parameters;
	}

	public Object getNodeData(Node node) {
		return nodeData!=null ? nodeData.get(node) : null;
	}
	public void setNodeData(Node node, Object data) {
		if(nodeData==null) {
			nodeData = new IdentityHashMap<Node,Object>();
		}
		nodeData.put(node,data);
	}

	public void startExecution() throws JsonException {
		endExecution();
	}
	public void endExecution() throws JsonException {
		if(nodeData!=null) {
			Map<Node,Object> m = nodeData;
			nodeData = null;
			for(Object o: m.values()) {
				if(o instanceof Closeable) {
					try {
						((Closeable)o).close();
					} catch(IOException ex) {
						throw new QueryException(ex,"Error while closing query data");
					}
				}
			}
		}
	}
}
