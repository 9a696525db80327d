// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.parser;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.nodes.FieldNode;
import com.pelmerio.commons.json.query.nodes.FieldNodeFactory;
import com.pelmerio.commons.json.query.nodes.LiteralNode;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes.ParamNode;
import com.pelmerio.commons.json.query.nodes.bool.OpAnd;
import com.pelmerio.commons.json.query.nodes.bool.OpNot;
import com.pelmerio.commons.json.query.nodes.bool.OpOr;
import com.pelmerio.commons.json.query.nodes.comp.*;
import com.pelmerio.commons.json.query.nodes.func.date.OpNow;
import com.pelmerio.commons.json.query.nodes.func.date.OpToday;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser of the JSON query language, shared by queries and extractions.
 * <ul>
 * <li>A query is an object; its entries are ANDed: {"name":"x","age":{"$gt":10,"$lt":20}}.</li>
 * <li>A field name is a path ("address.city"), or another kind of field known by the parser's
 * FieldNodeFactory. Its value is either a value to be equal to, or an object of comparisons
 * ($eq $ne $lt $lte $gt $gte $in $nin $like $contains $startsWith $endsWith, $not), ANDed.
 * "$ignoreCase":true in that object makes its string comparisons ignore case. $like takes * for
 * any characters and ? for one.</li>
 * <li>A compared value may be {"$param":"name"} (a query parameter), {"$today":1} or {"$now":1}.</li>
 * <li>Operators at the query level: {"$and":[q1,q2]}, {"$or":[q1,q2]}, {"$not":q}. Parsers add
 * their own operators through findOperator().</li>
 * </ul>
 */
public abstract class BaseParser {

	/**
	 * An operator met as a key of an object: returns its node, reading what it needs from the
	 * value and from the other entries of the object (map).
	 */
	public interface NodeOperator {
		Node findOperator(BaseParser parser, Object map, String key, Object value) throws JsonException;
	}

	private static final HashMap<String, NodeOperator> opList = new HashMap<String, NodeOperator>();
	static {
		opList.put("$and", (parser,map,key,value) -> new OpAnd(parser.readQueryList(key,value)));
		opList.put("$or", (parser,map,key,value) -> new OpOr(parser.readQueryList(key,value)));
		opList.put("$not", (parser,map,key,value) -> new OpNot(parser.readQuery(value)));
	}

	public FieldNodeFactory getFieldNodeFactory() {
		return FieldNodeFactory.instance;
	}

	protected Object parseJson(String text) throws JsonException {
		try {
			return JsonJavaFactory.instance.fromJson(text);
		} catch(JsonException ex) {
			throw new QueryException(ex,"Invalid JSON in query {0}: {1}",text,ex.getMessage());
		}
	}

	/**
	 * Returns the node of operator key, or null (or an error when throwError) when unknown.
	 */
	protected Node findOperator(Object map, String key, Object value, boolean throwError) throws JsonException {
		NodeOperator op = opList.get(key);
		if(op!=null) {
			return op.findOperator(this,map,key,value);
		}
		if(throwError) {
			throw new QueryException(null,"Unknown query operator {0}",key);
		}
		return null;
	}

	public Node readQuery(Object json) throws JsonException {
		if(!(json instanceof Map)) {
			throw new QueryException(null,"A query should be a JSON object, not {0}",json);
		}
		List<Node> nodes = new ArrayList<Node>();
		for(Map.Entry<?,?> e: ((Map<?,?>)json).entrySet()) {
			String key = (String)e.getKey();
			if(key.startsWith("$")) {
				nodes.add(findOperator(json,key,e.getValue(),true));
			} else {
				nodes.add(readFieldCondition(key,e.getValue()));
			}
		}
		return nodes.size()==1 ? nodes.get(0) : new OpAnd(nodes.toArray(new Node[nodes.size()]));
	}

	protected Node[] readQueryList(String op, Object value) throws JsonException {
		if(!(value instanceof List)) {
			throw new QueryException(null,"{0} should be an array of queries",op);
		}
		List<?> l = (List<?>)value;
		Node[] nodes = new Node[l.size()];
		for(int i=0; i<nodes.length; i++) {
			nodes[i] = readQuery(l.get(i));
		}
		return nodes;
	}

	protected Node readFieldCondition(String field, Object value) throws JsonException {
		FieldNodeFactory f = getFieldNodeFactory();
		// Dates compare as JSON strings on path fields, as epoch milliseconds on other fields
		boolean json = f.createFieldNode(null,field) instanceof FieldNode.BasePathNode;
		return f.createFieldNode(readCondition(value,json),field);
	}

	protected Node readCondition(Object value, boolean json) throws JsonException {
		if(value instanceof Map && !isValueFunction(value)) {
			Map<?,?> m = (Map<?,?>)value;
			boolean hasOp = false, hasField = false;
			for(Object k: m.keySet()) {
				if(((String)k).startsWith("$")) hasOp = true; else hasField = true;
			}
			if(hasOp && hasField) {
				throw new QueryException(null,"Operators and values cannot be mixed in {0}",value);
			}
			if(hasOp) {
				boolean ignoreCase = Node.isTrue(m.get("$ignoreCase"));
				List<Node> nodes = new ArrayList<Node>();
				for(Map.Entry<?,?> e: m.entrySet()) {
					if(!"$ignoreCase".equals(e.getKey())) {
						nodes.add(readComparison((String)e.getKey(),e.getValue(),json,ignoreCase));
					}
				}
				if(nodes.isEmpty()) {
					throw new QueryException(null,"Missing comparison operator in {0}",value);
				}
				return nodes.size()==1 ? nodes.get(0) : new OpAnd(nodes.toArray(new Node[nodes.size()]));
			}
		}
		return new OpEq(readOperand(value,json),false);
	}

	protected Node readComparison(String op, Object value, boolean json, boolean ignoreCase) throws JsonException {
		switch(op) {
			case "$not":		return new OpNot(readCondition(value,json));
			case "$eq":			return new OpEq(readOperand(value,json),ignoreCase);
			case "$ne":			return new OpNe(readOperand(value,json),ignoreCase);
			case "$lt":			return new OpLt(readOperand(value,json),ignoreCase);
			case "$lte":		return new OpLte(readOperand(value,json),ignoreCase);
			case "$gt":			return new OpGt(readOperand(value,json),ignoreCase);
			case "$gte":		return new OpGte(readOperand(value,json),ignoreCase);
			case "$in":			return new OpIn(readArrayOperand(op,value,json),ignoreCase);
			case "$nin":		return new OpNin(readArrayOperand(op,value,json),ignoreCase);
			case "$like":		return new OpLike(readStringOperand(op,value,json),ignoreCase);
			case "$contains":	return new OpContains(readOperand(value,json),ignoreCase);
			case "$startsWith":	return new OpStartsWith(readStringOperand(op,value,json),ignoreCase);
			case "$endsWith":	return new OpEndsWith(readStringOperand(op,value,json),ignoreCase);
			default:
				throw new QueryException(null,"Unknown comparison operator {0}",op);
		}
	}

	private static boolean isValueFunction(Object value) {
		Map<?,?> m = (Map<?,?>)value;
		return m.size()==1 && (m.containsKey("$param") || m.containsKey("$today") || m.containsKey("$now"));
	}

	protected Node readOperand(Object value, boolean json) throws JsonException {
		if(value instanceof Map && isValueFunction(value)) {
			Map<?,?> m = (Map<?,?>)value;
			if(m.containsKey("$today")) {
				return new OpToday(json);
			}
			if(m.containsKey("$now")) {
				return new OpNow(json);
			}
			Object name = m.get("$param");
			if(!(name instanceof String)) {
				throw new QueryException(null,"$param should name a parameter, not {0}",name);
			}
			return new ParamNode((String)name);
		}
		return new LiteralNode(value);
	}

	private Node readArrayOperand(String op, Object value, boolean json) throws JsonException {
		Node n = readOperand(value,json);
		if(n instanceof LiteralNode && !(value instanceof List)) {
			throw new QueryException(null,"{0} should be given an array, not {1}",op,value);
		}
		return n;
	}

	private Node readStringOperand(String op, Object value, boolean json) throws JsonException {
		Node n = readOperand(value,json);
		if(n instanceof LiteralNode && !(value instanceof String)) {
			throw new QueryException(null,"{0} should be given a string, not {1}",op,value);
		}
		return n;
	}

	/**
	 * Reads entry name of the object as a field node (its value is the field path).
	 */
	public Node readFieldNode(Object map, String name, boolean required) throws JsonException {
		Object v = map instanceof Map ? ((Map<?,?>)map).get(name) : null;
		if(v==null) {
			if(required) {
				throw new QueryException(null,"Missing \"{0}\" in {1}",name,map);
			}
			return null;
		}
		if(!(v instanceof String)) {
			throw new QueryException(null,"\"{0}\" should be a field path, not {1}",name,v);
		}
		return getFieldNodeFactory().createFieldNode(null,(String)v);
	}
}
