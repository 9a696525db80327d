/*
 * Holds a SQLite file path and an optional encryption key as settable properties, and turns them
 * into a SQL context. Each createSqlContext call builds a new SqlSqliteContext from the current
 * values, so setters must run before it to take effect.
 */
package com.pelmerio.config.jsonstore;

import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;
import com.pelmerio.jsonstore.sql.impl.full.context.SqlSqliteContext;

import java.sql.SQLException;

public class JsonDbSqlite implements JsonDb {

	private String file;
    private String encryptionKey;

    /**
	 * @return the file
	 */
	public String getFile() {
		return file;
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(String file) {
		this.file = file;
	}

	public String getEncryptionKey() {
    	return encryptionKey;
    }

	public void setEncryptionKey(String encryptionKey) {
    	this.encryptionKey = encryptionKey;
    }

	@Override
    public SqlContext createSqlContext() throws SQLException {
        return new SqlSqliteContext(file,encryptionKey);
    }
}
