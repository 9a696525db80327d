// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * A parsed extraction (see parser.ExtractionParser): builds a new JSON value out of a source one.
 */
public class Extraction {
	private String extractionString;
	private Object json;
	private Node node;

	public Extraction(String extractionString, Object json, Node node) {
		this.extractionString = extractionString;
		this.json = json;
		this.node = node;
	}
	public Object evaluate(QueryContext context, Object json) throws JsonException {
		return node.execute(context!=null ? context : new QueryContext(), json);
	}
	public String asJsonString() throws JsonException {
		return JsonJavaFactory.instance.toJson(json);
	}
}
