/*
 * Holds the local store's extension objects and answers ExtensionRegistry lookups from them.
 * Scoped extensions live in lazily created maps keyed by "database|store", "database" or a
 * catch-all key. Register methods lower-case the database and write or remove entries through
 * registerEntry, and getters resolve through findEntry from the most specific key to the least.
 * Document event handlers come in two exclusive forms, one handler for everything or a scoped map,
 * and whichever is installed first blocks the other. Global factories and security objects are
 * plain fields set directly.
 */
package com.pelmerio.jsonstore.extensions;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.ServerACL;
import com.pelmerio.jsonstore.callback.BinaryStore;
import com.pelmerio.jsonstore.callback.DocumentMap;
import com.pelmerio.jsonstore.impl.AbstractExtensionRegistry;
import com.pelmerio.jsonstore.local.DatabaseACLFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Extension points for the Java JSON store for local mode.
 *
 */
public class DefaultExtensionRegistry extends AbstractExtensionRegistry {
	/**
	 * Key for entries registered without a database; findEntry checks it last, so it acts as the
	 * catch-all for every scope.
	 */
	private static final String EMPTY_KEY = "";
	/**
	 * Separator joining database, store and index names into one map key.
	 */
	private static final char KEY_SEP = '|';
	private Map<String,BinaryStore> binaryStores;
	/**
	 * Single handler installed by setDocumentEvents; when set it answers for every database and
	 * store.
	 */
	private DocumentEvents documentEvents;
	/**
	 * Scoped handlers from registerDocumentEvents; only consulted while the single handler is
	 * null.
	 */
	private Map<String, DocumentEvents> oldDocumentEvents;
	private Map<String,DocumentMap> indexMaps;
	private Map<String,ReplicationEvents> synchronizationEvents;
	private Map<String, FieldFunction> fieldFunctions;
	private QueryFactory queryFactory;
	private JsqlQueryFactory jsqlQueryFactory;
	private ServerACL serverACL;
	private DatabaseACLFactory databaseACLFactory;
	private DynamicSecurity dynamicSecurity;
	private MetadataEvents metadataEvents;
	
	@Override
	public BinaryStore getBinaryStore(String database, String store) throws JsonException {
		return (BinaryStore)findEntry(binaryStores, database, store);
	}
	
	@Override
	public DocumentEvents getDocumentEvents(String database, String store) throws JsonException {
		// Check for the new handler first
		if(documentEvents!=null) {
			// The scope arguments are ignored on this path: the single handler wins for any
			// database and store.
			return documentEvents;
		}
		// Otherwise get the old one
		return (DocumentEvents)findEntry(oldDocumentEvents, database, store);
	}

	@Override
	public DocumentMap getIndexMap(String database, String store, String index) throws JsonException {
		if(indexMaps!=null) {
			// Index maps have no fallback: only the exact database|store|index key matches, and a
			// null map means nothing was ever registered.
			return indexMaps.get(database+KEY_SEP+store+KEY_SEP+index);
		}
		return null;
	}

	@Override
	public ReplicationEvents getSynchronizationEvents(String database, String store) throws JsonException {
		return (ReplicationEvents)findEntry(synchronizationEvents, database, store);
	}
	
	/**
	 * Field functions reuse the scoped lookup with the name as the first part: for name "f" and
	 * database "sales", the keys "f|sales", then "f", then the catch-all are tried.
	 */
	@Override
	public FieldFunction getFieldFunction(String database, String functionName) throws JsonException {
		// Functions are keyed by name first, then by database
		return (FieldFunction)findEntry(fieldFunctions, functionName, database);
	}
	
	//
	// Override inherited methods
	//
	
	@Override
	public QueryFactory getQueryFactory() throws JsonException {		
		return queryFactory;
	}
	
	@Override
	public JsqlQueryFactory getJsqlQueryFactory() throws JsonException {		
		return jsqlQueryFactory;
	}
	
	@Override
	public ServerACL getServerACL() {		
		return serverACL;
	}
	
	@Override
	public DatabaseACLFactory getDatabaseACLFactory() {		
		return databaseACLFactory;
	}
	
	@Override
	public DynamicSecurity getDynamicSecurity() {		
		return dynamicSecurity;
	}
	
	@Override
	public MetadataEvents getMetadataEvents() {		
		return metadataEvents;
	}
	
	//
	// Register
	//
	public void registerBinaryStore(BinaryStore binStore) {
		// With no database the entry goes under the catch-all key and serves any database that
		// lacks a more specific entry.
		registerBinaryStore(null,null,binStore);
	}
	public void registerBinaryStore(String database, BinaryStore binStore) {
		registerBinaryStore(database,null,binStore);
	}
	/**
	 * The map is created on first registration inside this synchronized method; a null binStore
	 * removes the entry for that scope. Example: ("Sales","orders",bs) is stored under
	 * "sales|orders".
	 */
	public synchronized void registerBinaryStore(String database, String store, BinaryStore binStore) {
		if(binaryStores==null) {
			binaryStores = new HashMap<String,BinaryStore>();
		}
		registerEntry(binaryStores,toLowerCase(database),store,binStore);
	}
	
	public void setDocumentEvents(DocumentEventsFactory factory) {
		// The factory is called once here and only the handler it returns is kept.
		setDocumentEvents(factory.getDocumentEventsHandler());
	}
	
	public void setDocumentEvents(DocumentEvents documentEvents) {
		// The two handler forms exclude each other, so installing this one after any scoped
		// registration throws.
		if(oldDocumentEvents!=null) {
			throw new IllegalStateException("Old DocumentEvents handler already installed");
		}
		this.documentEvents = documentEvents;
	}
	
	public void registerDocumentEvents(DocumentEvents event) {
		registerDocumentEvents(null,null,event);
	}
	public void registerDocumentEvents(String database, DocumentEvents event) {
		registerDocumentEvents(database,null,event);
	}
	public synchronized void registerDocumentEvents(String database, String store, DocumentEvents event) {
		// Likewise refused once a single handler has been set through setDocumentEvents.
		if(documentEvents!=null) {
			throw new IllegalStateException("New DocumentEvents handler already installed");
		}
		if(oldDocumentEvents==null) {
			oldDocumentEvents = new HashMap<String,DocumentEvents>();
		}
		registerEntry(oldDocumentEvents,toLowerCase(database),store,event);		
	}
	
	public void registerIndexMap(String db, String store, String index, DocumentMap map) {
		if(indexMaps==null) {
			indexMaps = new HashMap<String,DocumentMap>();
		}
		// The database is lower-cased but store and index are kept as given, so lookups must match
		// their case.
		String k = toLowerCase(db)+KEY_SEP+store+KEY_SEP+index;
		// Passing null deregisters the index map instead of storing a null value.
		if(map!=null) {
			indexMaps.put(k,map);
		} else {
			indexMaps.remove(k);
		}
	}
	
	public void registerSynchronizationEvents(ReplicationEvents event) {
		registerSynchronizationEvents(null,null,event);
	}
	public void registerSynchronizationEvents(String database, ReplicationEvents event) {
		registerSynchronizationEvents(database,null,event);
	}
	public synchronized void registerSynchronizationEvents(String database, String store, ReplicationEvents event) {
		if(synchronizationEvents==null) {
			synchronizationEvents = new HashMap<String,ReplicationEvents>();
		}
		registerEntry(synchronizationEvents,toLowerCase(database),store,event);		
	}
	
	public void registerFieldFunction(FieldFunction function) {
		registerFieldFunction(null,function);
	}
	
	public synchronized void registerFieldFunction(String database, FieldFunction function) {
		if(fieldFunctions==null) {
			fieldFunctions = new HashMap<String, FieldFunction>();
		}
		// The function name takes the database slot and the lower-cased database the store slot,
		// giving keys like "f|sales" or just "f"; function must be non-null because its name is
		// read.
		registerEntry(fieldFunctions, function.getName(), toLowerCase(database), function);
	}
	
	//
	// Set 
	//
	
	public void setQueryFactory(QueryFactory factory) {
		this.queryFactory = factory;
	}
	
	public void setJsqlQueryFactory(JsqlQueryFactory factory) {
		this.jsqlQueryFactory = factory;
	}
	
	public void setServerACL(ServerACL serverACL) {
		this.serverACL = serverACL;
	}
	
	public void setDatabaseACLFactory(DatabaseACLFactory databaseACLFactory) {
		this.databaseACLFactory = databaseACLFactory;
	}
	
	public void setMetadataEvents(MetadataEvents metadataEvents) {
		this.metadataEvents = metadataEvents;
	}
	
	public void setDynamicSecurity(DynamicSecurity dynamicSecurity) {
		this.dynamicSecurity = dynamicSecurity;
	}
	
	//
	// Internal implementation methods
	//
	
	private void registerEntry(Map<?,?> map, String database, String store, Object value) {
		// Database and store give "db|store", database alone gives "db", and no database gives the
		// catch-all key even when a store is passed, so (null,"orders") registers globally.
		String key = EMPTY_KEY;
		if(StringUtil.isNotEmpty(database)) {
			if(StringUtil.isNotEmpty(store)) {
				key = database+KEY_SEP+store;
			} else {
				key = database;
			}
		}
		// A null value removes the entry for that scope, so registration doubles as
		// deregistration.
		if(value==null) {
			map.remove(key);
		} else {
			((Map<String,Object>)map).put(key,value);
		}
	}
	
	/**
	 * Tries "db|store" when a store is given, then "db", then the catch-all, returning the first
	 * non-null hit; a map that was never created yields null.
	 */
	private Object findEntry(Map<?,?> map, String database, String store) {
		if(map!=null) {
			if(StringUtil.isNotEmpty(store)) {
				String key = database+KEY_SEP+store;
				Object ret = map.get(key);
				if(ret!=null) {
					return ret;
				}
			}
			if(StringUtil.isNotEmpty(database)) {
				Object ret = map.get(database);
				if(ret!=null) {
					return ret;
				}
			}
			{
				Object ret = map.get(EMPTY_KEY);
				if(ret!=null) {
					return ret;
				}
			}
		}
		return null;
	}
	/**
	 * Keeps null as null so registerEntry still sees a missing database and falls back to the
	 * catch-all key.
	 */
	private static String toLowerCase(String str) {
		return str!=null ? str.toLowerCase() : null;
	}
}
