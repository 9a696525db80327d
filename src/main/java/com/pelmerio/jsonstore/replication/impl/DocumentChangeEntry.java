/*
 * Fields shared by data and user change entries: the document's instance, store and unid keys, a
 * synchronization date, and a dump method for logging.
 */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.json.JsonException;

public interface DocumentChangeEntry {

	public String getInstanceId() throws JsonException;
	
	public String getStoreId() throws JsonException;
	
	public String getUnid() throws JsonException;
	
	public long getSynchronizationDate() throws JsonException;
	
	public void dump();
	
}
