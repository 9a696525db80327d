/*
 * Query parser whose only change is building field nodes with QueryFieldNodeFactory, so special
 * and "@" fields get store-specific nodes.
 */
package com.pelmerio.jsonstore.query;

import com.pelmerio.commons.json.query.nodes.FieldNodeFactory;
import com.pelmerio.commons.json.query.parser.QueryParser;
import com.pelmerio.jsonstore.query.nodes.QueryFieldNodeFactory;

/**
 * Parser for queries using the Store extensions.
 */
public class SqlQueryParser extends QueryParser {
	
	public static final SqlQueryParser instance = new SqlQueryParser();

	public FieldNodeFactory	getFieldNodeFactory(){
		return QueryFieldNodeFactory.instance;
	}


}
