/*
 * Represents one named index of a store in a remote JSON database, and hands its real work to the
 * store's HTTP client. From the index it reaches the owning store, then the database, then the
 * session. It reads its label from the store's definition under "indexes". It sends bulk deletion
 * to the server, naming the database, the store and this index.
 */
package com.pelmerio.jsonstore.http;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.jsonstore.Index;

/**
 * HTTP implementation of the JsonDB index interface.
 */
public class IndexImpl implements Index {
	StoreImpl _store;
	String _name;
	
	public StoreImpl getStore() throws JsonException {
		return _store;
	}
	public DatabaseImpl getDatabase() throws JsonException {
		return _store._database;
	}
	public SessionImpl getSession() throws JsonException {
		return _store._database._session;
	}
	public String getId() throws JsonException {
		return _name;
	}
	public String getLabel() throws JsonException {
		return getIndexDef().getString("label");
	}
    public CursorImpl openCursor() throws JsonException {
        CursorImpl c = new CursorImpl(this);
        return c;
    }
    public int deleteAllDocuments() throws JsonException {
    	return deleteAllDocuments(0);
    }
    public int deleteAllDocuments(int options) throws JsonException {
    	return deleteAllDocuments(options,0L);
    }
    /**
     * Asks the database to check that deletion is allowed before any request is built, so a
     * refused check throws without contacting the server. The two shorter overloads pass 0 for
     * options and 0L for before.
     */
    public int deleteAllDocuments(int options,long before) throws JsonException {
    	getDatabase().checkDeleteDocument();
    	return getHttpStoreClient().deleteAllDocuments(_store._database._name,_store._name,_name,options,before); 
    }
    
    public IndexImpl(StoreImpl store,String name) {
    	_store = store;
    	_name = name;
    }
    HttpStoreClient getHttpStoreClient() throws JsonException {
    	return _store.getHttpStoreClient();
    }

	/**
	 * Throws rather than returning null when either the "indexes" object or this index's entry is
	 * missing, so getLabel never calls getString on null.
	 */
	protected JsonObject getIndexDef() throws JsonException {
		JsonObject indexes = _store.getStoreDef().getObject("indexes");
		if(indexes!=null) {
			JsonObject index = indexes.getObject(_name);
			if(index!=null) {
				return index;
			}
		}
		throw new JSONHttpDBException(null,"Cannot read meta-data for index {0}, store {1}, database {2}",_name,_store,_store._database);				
	}
}
