/*
 * A SQL query for SQLite that reports native JSON querying as supported and turns a JSON path into
 * a json_extract expression over a given column.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.jsonpath.JsonPath;
import com.pelmerio.commons.json.query.QueryParameters;
import com.pelmerio.commons.util.text.SqlTextUtil;
import com.pelmerio.jsonstore.meta._Index;
import com.pelmerio.jsonstore.sql.query.SqlQuery;

public class SqlQueryImpl extends SqlQuery {

	public SqlQueryImpl(String query, DatabaseImpl database, _Index index, int options, QueryParameters params) throws JsonException {
		super(query, database, database._database, index, options, params);
	}

	@Override
	public boolean supportsNativeJSONQuery() {
		return true;
	}
	
	/**
	 * Only paths with simple parts are accepted; any other path throws. The absolute path is
	 * escaped as a quoted SQL literal, so field doc gives json_extract(doc,'<absolute path>'). The
	 * type argument is not used here, so no CAST is added, unlike SqliteUtils.
	 */
	public String extractJsonValue(String field, JsonPath path, int type) throws JsonException {
		Object[] parts = path.getSimpleParts();
		if(parts.length==0) {
			throw new JsonException(null, "Json path is not a simple path, {0}", path.getPath());
		}
		StringBuilder b = new StringBuilder();
		b.append("json_extract(");
		// Field
		b.append(field);
		// Path
		b.append(",");
		b.append('\'');
		SqlTextUtil.appendStringLiteral(b, path.getAbsolutePath());
		b.append('\'');
		b.append(")");
		return b.toString();
	}

}
