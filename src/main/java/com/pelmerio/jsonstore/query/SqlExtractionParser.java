/*
 * Extends extraction parsing with the $store and $index operators. findOperator looks the key up
 * in the static opList first and otherwise defers to the base parser. Each operator takes its name
 * from the operator's value, and reads the extract node, the "key" field node and the merge flag
 * from the same map. It then builds an OpStore or an OpIndex. Field names are built by
 * QueryFieldNodeFactory.
 */
package com.pelmerio.jsonstore.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.nodes.FieldNodeFactory;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.parser.BaseParser;
import com.pelmerio.commons.json.query.parser.ExtractionParser;
import com.pelmerio.jsonstore.query.nodes.QueryFieldNodeFactory;
import com.pelmerio.jsonstore.query.nodes.extract.OpIndex;
import com.pelmerio.jsonstore.query.nodes.extract.OpStore;

import java.util.HashMap;

/**
 * {@link ExtractionParser} that extract data from an source compared to a query and generate a new object
 * (similar to working with SQL "join")
 * 
 */
public class SqlExtractionParser extends ExtractionParser {
 
	//
	// Extend the query syntax
	//
	
	enum Op {
		STORE,
		INDEX
	}
	/**
	 * opList shares one stateless instance per Op, so the same operator object serves every parse.
	 */
	public static final class DefaultNodeOperator implements NodeOperator {
		private Op op;
		public DefaultNodeOperator(Op op) {
			this.op = op;
		}
		@Override
		public Node findOperator(BaseParser _parser, Object map, String key, Object value) throws JsonException {
			// Safe only because the caller at findOperator passes this parser, which is an
			// ExtractionParser.
			ExtractionParser parser = (ExtractionParser)_parser;
			switch(op) {
				case STORE: {
					// A non-string value, including null, fails instanceof and is rejected before
					// any other part of the map is read.
					if(!(value instanceof String)) {
						throw new QueryException(null,"$store value should be a string defining the index to use");
					}
					String storeName = (String)value;
					Node nodeAs = parser.readExtract(map);
					// The key node comes from the "key" entry of the same map that holds "$store".
					Node nodeKey = parser.readFieldNode(map, "key", true);
					boolean merge = parser.readMerge(map);
					OpStore v = new OpStore(storeName, nodeKey, nodeAs, merge);
					return v;
				}
				case INDEX: {
					if(!(value instanceof String)) {
						throw new QueryException(null,"$index value should be a string defining the index to use");
					}
					String indexName = (String)value;
					Node nodeAs = parser.readExtract(map);
					Node nodeKey = parser.readFieldNode(map, "key", true);
					boolean merge = parser.readMerge(map);
					OpIndex v = new OpIndex(indexName, nodeKey, nodeAs, merge);
					return v;
				}
				default:
					// Cannot be reached while Op has only the two values handled above.
					throw new IllegalStateException();
			}
		}
	}
	
	/**
	 * Filled once in the static block and only read afterwards. Lookups are exact HashMap matches,
	 * so only "$store" and "$index" are intercepted.
	 */
	private static HashMap<String, NodeOperator> opList = new HashMap<String, NodeOperator>();
	static {
		opList.put("$store",new DefaultNodeOperator(Op.STORE));
		opList.put("$index",new DefaultNodeOperator(Op.INDEX));
	}
	
	//
	// Parser implementation
	//
	
	public static final SqlExtractionParser instance = new SqlExtractionParser();

	public FieldNodeFactory	getFieldNodeFactory(){
		return QueryFieldNodeFactory.instance;
	}

	@Override
	protected Node findOperator(Object map, String key, Object value, boolean throwError) throws JsonException {
		NodeOperator op = opList.get(key);
		if(op!=null) {
			return op.findOperator(this, map, key, value);
		}else {
			// Any other key goes to the base operators, with throwError passed through unchanged.
			return super.findOperator(map, key, value, throwError);
		}
	}
}
