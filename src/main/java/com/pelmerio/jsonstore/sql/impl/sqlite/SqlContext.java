/*
 * Extends the local SQL context with resetting connections and rekeying from a current key to a
 * new one.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.LocalSqlContext;

public interface SqlContext extends LocalSqlContext {
	void resetConnections();
	void rekey(String key, String newKey) throws JsonException;
}
