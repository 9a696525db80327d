/*
 * Callback contract that receives each StorageEvent and may throw JsonException.
 */
package com.pelmerio.jsonstore.pojo;

import com.pelmerio.commons.json.JsonException;

public interface StorageEventListener {
	void notify(StorageEvent e) throws JsonException;

}
