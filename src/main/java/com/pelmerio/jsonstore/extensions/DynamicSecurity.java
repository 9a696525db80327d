/*
 * Maps a user of a local database to a string; the registry keeps a single instance.
 */
package com.pelmerio.jsonstore.extensions;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.local.LocalDatabase;

public interface DynamicSecurity {
	
	String getDynamicSecurity(LocalDatabase database, String userId) throws JsonException;
}
