/*
 * Base registry in which each lookup returns null, whatever database, store, index or function
 * name it is given. A subclass overrides only the getters for what it supplies and inherits null
 * for all the others.
 */
package com.pelmerio.jsonstore.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.ServerACL;
import com.pelmerio.jsonstore.callback.BinaryStore;
import com.pelmerio.jsonstore.callback.DocumentMap;
import com.pelmerio.jsonstore.extensions.DocumentEvents;
import com.pelmerio.jsonstore.extensions.DynamicSecurity;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.extensions.FieldFunction;
import com.pelmerio.jsonstore.extensions.JsqlQueryFactory;
import com.pelmerio.jsonstore.extensions.MetadataEvents;
import com.pelmerio.jsonstore.extensions.QueryFactory;
import com.pelmerio.jsonstore.extensions.ReplicationEvents;
import com.pelmerio.jsonstore.local.DatabaseACLFactory;

/**
 * Registry with no extension: every lookup returns null. Subclasses override what they provide.
 */
public class AbstractExtensionRegistry implements ExtensionRegistry {

	/**
	 * The db and store arguments are ignored here, so no store gets a binary store from this
	 * class.
	 */
	@Override
	public BinaryStore getBinaryStore(String db, String store) throws JsonException {
		return null;
	}

	@Override
	public DocumentEvents getDocumentEvents(String db, String store) throws JsonException {
		return null;
	}

	@Override
	public MetadataEvents getMetadataEvents() throws JsonException {
		return null;
	}

	@Override
	public DocumentMap getIndexMap(String db, String store, String index) throws JsonException {
		return null;
	}

	@Override
	public ReplicationEvents getSynchronizationEvents(String db, String store) throws JsonException {
		return null;
	}

	@Override
	public FieldFunction getFieldFunction(String db, String functionName) throws JsonException {
		return null;
	}

	@Override
	public QueryFactory getQueryFactory() throws JsonException {
		return null;
	}

	@Override
	public JsqlQueryFactory getJsqlQueryFactory() throws JsonException {
		return null;
	}

	@Override
	public ServerACL getServerACL() throws JsonException {
		return null;
	}

	/**
	 * Returns no factory, so this registry supplies no database ACL in place of one from a
	 * definition.
	 */
	@Override
	public DatabaseACLFactory getDatabaseACLFactory() throws JsonException {
		return null;
	}

	@Override
	public DynamicSecurity getDynamicSecurity() throws JsonException {
		return null;
	}
}
