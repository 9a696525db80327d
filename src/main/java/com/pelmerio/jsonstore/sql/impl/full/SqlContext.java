/*
 * Server-side SQL settings and operations used by sessions and databases: the database driver,
 * whether named parameters are native, DDL work (deploying a metadata model, generating its
 * statements or emitting them), and full-text index updates for a database.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.LocalSqlContext;
import com.pelmerio.sql.ddl.DDLOptions;
import com.pelmerio.sql.ddl.MetaDatabase;
import com.pelmerio.sql.drivers.DBDriver;

import java.util.List;

public interface SqlContext extends LocalSqlContext {

	public boolean isNativeNamedParameters();
	
	public DBDriver getDbDriver();
	
	public boolean isEmitDDL();

	public void deploy(MetaDatabase db, DDLOptions ddlOptions) throws JsonException;

	public List<String> generateDDL(MetaDatabase db, DDLOptions ddlOptions) throws JsonException;

	public void emitDdl(List<String> ddl) throws JsonException;
	
	public void updateFTSIndex(DatabaseImpl db, boolean async) throws JsonException;
}
