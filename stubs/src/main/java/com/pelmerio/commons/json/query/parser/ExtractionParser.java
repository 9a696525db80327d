// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.parser;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.query.Extraction;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.nodes.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parses an extraction: an object describing the object made out of a source value.
 * <ul>
 * <li>"name":1 (or true) copies field name; 0/false leaves it out.</li>
 * <li>"name":"path" sets the value read at path (any field the FieldNodeFactory knows).</li>
 * <li>"name":{...} sets an object extracted the same way from the source.</li>
 * <li>"name":{"$op":..., ...} sets the value of an operator; with "merge":true an operator's
 * object value is merged into the result instead. Operators such as $store/$index read "key"
 * (a field path), "extract" (an extraction applied to what they find) and "merge".</li>
 * </ul>
 * Fields with no value are left out.
 */
public class ExtractionParser extends BaseParser {

	/**
	 * Makes an object out of named nodes.
	 */
	public static class ObjectNode extends Node {
		private String[] names;
		private Node[] nodes;
		public ObjectNode(String[] names, Node[] nodes) {
			this.names = names;
			this.nodes = nodes;
		}
		@Override
		public Object execute(QueryContext queryContext, Object value) throws JsonException {
			JsonObject result = new JsonObject.LinkedMap();
			for(int i=0; i<nodes.length; i++) {
				Object v = nodes[i].execute(queryContext,value);
				if(v instanceof Map && nodes[i].shouldMerge()) {
					for(Map.Entry<?,?> e: ((Map<?,?>)v).entrySet()) {
						result.put((String)e.getKey(),e.getValue());
					}
				} else if(v!=null) {
					result.put(names[i],v);
				}
			}
			return result;
		}
	}

	public Extraction parse(String extraction) throws JsonException {
		Object json = parseJson(extraction);
		if(!(json instanceof Map)) {
			throw new QueryException(null,"An extraction should be a JSON object, not {0}",json);
		}
		return new Extraction(extraction,json,readExtraction(json));
	}

	public Node readExtraction(Object spec) throws JsonException {
		if(spec instanceof String) {
			return getFieldNodeFactory().createFieldNode(null,(String)spec);
		}
		if(!(spec instanceof Map)) {
			throw new QueryException(null,"Invalid extraction {0}",spec);
		}
		Map<?,?> m = (Map<?,?>)spec;
		for(Map.Entry<?,?> e: m.entrySet()) {
			String key = (String)e.getKey();
			if(key.startsWith("$")) {
				return findOperator(spec,key,e.getValue(),true);
			}
		}
		List<String> names = new ArrayList<String>();
		List<Node> nodes = new ArrayList<Node>();
		for(Map.Entry<?,?> e: m.entrySet()) {
			String name = (String)e.getKey();
			Object v = e.getValue();
			Node n;
			if(v instanceof Boolean || v instanceof Number) {
				if(!Node.isTrue(v)) {
					continue;
				}
				n = getFieldNodeFactory().createFieldNode(null,name);
			} else {
				n = readExtraction(v);
			}
			names.add(name);
			nodes.add(n);
		}
		return new ObjectNode(names.toArray(new String[names.size()]),nodes.toArray(new Node[nodes.size()]));
	}

	/**
	 * The "extract" entry of an operator object, or null.
	 */
	public Node readExtract(Object map) throws JsonException {
		Object v = map instanceof Map ? ((Map<?,?>)map).get("extract") : null;
		return v!=null ? readExtraction(v) : null;
	}

	public boolean readMerge(Object map) throws JsonException {
		return map instanceof Map && Node.isTrue(((Map<?,?>)map).get("merge"));
	}
}
