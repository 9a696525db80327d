// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.drivers.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.jsonpath.JsonPath;
import com.pelmerio.commons.util.Version;
import com.pelmerio.sql.ddl.MetaType;
import com.pelmerio.sql.drivers.DBDriver;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * SQLite: JSON through json_extract, full-text search through FTS4, LIMIT/OFFSET paging. Dates
 * keep the DATE/TIME/TIMESTAMP type names (numeric affinity), as sqlite-jdbc stores them as
 * epoch milliseconds.
 */
public class SQLiteDriver extends DBDriver {

	private final Version version;

	public SQLiteDriver(Version version) {
		this.version = version;
	}

	@Override
	public DbType getDatabaseType() {
		return DbType.SQLITE;
	}

	@Override
	public String getDriverClass() {
		return "org.sqlite.JDBC";
	}

	@Override
	public boolean isFreeDatabase(Connection c) throws SQLException {
		return true;
	}

	@Override
	public String getType(MetaType type) throws SQLException {
		switch(type.getKind()) {
			case AUTOINC1:
			case AUTOINC1_DEF:
			case AUTOINCREF:	return "INTEGER";
			case DOUBLE:		return "DOUBLE";
			case CURRENCY:		return "NUMERIC";
			case STRING: {
				if(type instanceof MetaType.TypeString) {
					return "VARCHAR("+((MetaType.TypeString)type).getLength(getDatabaseType().toString())+")";
				}
				return "TEXT";
			}
			case CLOB:
			case JSON:			return "TEXT";
			default:			return super.getType(type);
		}
	}

	@Override
	public SelectLimitSupport getSelectLimitSupport() {
		return SelectLimitSupport.OFFSETLIMIT;
	}

	@Override
	public boolean supportsNativeJSONQuery() {
		return true;
	}

	@Override
	public boolean supportsFullTextSearch() {
		return true;
	}

	@Override
	public boolean supportsFullTextSearchRanking() {
		return true;
	}

	@Override
	public boolean supportsRecursiveCTE() {
		return true;
	}

	@Override
	public String extractJsonValue(String field, JsonPath path, int type) throws JsonException {
		String extract = "json_extract("+field+",'"+path.getAbsolutePath().replace("'", "''")+"')";
		switch(type) {
			case 0:
			case 3:		return "CAST("+extract+" AS TEXT)";
			case 1:		return "CAST("+extract+" AS FLOAT)";
			case 2:		return "CAST("+extract+" AS INT)";
			default:	return extract;
		}
	}
}
