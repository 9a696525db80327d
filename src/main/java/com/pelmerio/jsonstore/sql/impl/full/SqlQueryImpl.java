/*
 * Binds the generic SqlQuery to this SQL store. The constructor passes the database and its
 * _database definition to the parent. The dialect answers the parent needs (LIKE wildcards, native
 * JSON query support and JSON value extraction) are found by going from the query's database to
 * its session, then to the session's SQL context and that context's driver. Nothing is cached, so
 * each call repeats the lookup.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.jsonpath.JsonPath;
import com.pelmerio.commons.json.query.QueryParameters;
import com.pelmerio.jsonstore.meta._Index;
import com.pelmerio.jsonstore.sql.query.SqlQuery;
import com.pelmerio.sql.drivers.DBDriver;

public class SqlQueryImpl extends SqlQuery {
	
	public SqlQueryImpl(String query, DatabaseImpl database, _Index index, int options, QueryParameters params) throws JsonException {
		super(query, database, database._database, index, options, params);
	}

	public SessionImpl getSession() throws JsonException {
		// The cast requires the database's session to be a SessionImpl; any other session type
		// would throw ClassCastException.
		return (SessionImpl)getDatabase().getSession();
	}
	
	public DBDriver getDBDriver() throws JsonException {
		return getSession().getSqlContext().getDbDriver();
	}

	// ================================================================================================
	// LIKE
	// ================================================================================================

	@Override
	public char getLikeSingleChar() throws JsonException {
		return getDBDriver().getLikeSingleChar();
	}

	@Override
	public char getLikeMultipleChar() throws JsonException {
		return getDBDriver().getLikeMultipleChar();
	}

	// ================================================================================================
	// Full SQL JSON Support
	// ================================================================================================

	public boolean supportsNativeJSONQuery() throws JsonException {
		return getDBDriver().supportsNativeJSONQuery();
	}

	@Override
	public String extractJsonValue(String field, JsonPath path, int dataType) throws JsonException {
		// The driver builds the whole expression text for reading path from field as dataType;
		// this class returns it unchanged.
		return getDBDriver().extractJsonValue(field, path, dataType);
	}

}
