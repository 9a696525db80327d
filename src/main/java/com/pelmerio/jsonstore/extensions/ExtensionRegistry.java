/*
 * Read side of the local JSON store's extension registry: scoped lookups take database and store,
 * plus an index or function name, while the other methods return single global objects.
 */
package com.pelmerio.jsonstore.extensions;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.ServerACL;
import com.pelmerio.jsonstore.callback.BinaryStore;
import com.pelmerio.jsonstore.callback.DocumentMap;
import com.pelmerio.jsonstore.local.DatabaseACLFactory;

/**
 * Registry containing the extensions objects for the local JSON store.
 * 
 */
public interface ExtensionRegistry {
	
	BinaryStore getBinaryStore(String db, String store) throws JsonException;
	
	DocumentEvents getDocumentEvents(String db, String store) throws JsonException;
	
	MetadataEvents getMetadataEvents() throws JsonException;
	
	DocumentMap getIndexMap(String db, String store, String index) throws JsonException;
	
	ReplicationEvents getSynchronizationEvents(String db, String store) throws JsonException;
	
	/**
	 * The database comes first here, while DefaultExtensionRegistry keys functions by name first.
	 */
	FieldFunction getFieldFunction(String db, String functionName) throws JsonException;

	QueryFactory getQueryFactory() throws JsonException;
	
	JsqlQueryFactory getJsqlQueryFactory() throws JsonException;
	
	ServerACL getServerACL() throws JsonException;
	
	DatabaseACLFactory getDatabaseACLFactory() throws JsonException;
	
	DynamicSecurity getDynamicSecurity() throws JsonException;
}
