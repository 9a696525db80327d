package com.pelmerio.jsonstore.http;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.IdList;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.callback.DocumentHandler;
import com.pelmerio.jsonstore.impl.IdListImpl;

import java.util.HashMap;
import java.util.Map;

public class StoreImpl implements Store {
    
    // Social data (share, read, rate) of a document, with its aggregated values
    private static class SocialData {
        boolean read;
        boolean share;
        int rate;
        int readCount;
        int shareCount;
        double rateAvg;
        double rateSum;
    }
    
    // Database implementation
    DatabaseImpl _database;
    // Store name
    String _name;
    // Social data cache for the current user, by document unid
    Map<String,SocialData> social; 

    public StoreImpl( DatabaseImpl database, String name ) {
        this._database = database;
        this._name = name;
    }
    
    @Override
    public String toString() {
        // Reads the database and instance ids, so _database and its instance must be set.
        return StringUtil.format("Store {0}, Database {1}, Instance {2}", _name, _database.getId(), _database.getInstance().getId());
    }
    
    /**
     * Return the session corresponding to this store.
     */
    @Override
    public SessionImpl getSession() throws JsonException {
        return _database._session;
    }
    
    /**
     * Return the database corresponding to this store.
     */
    @Override
    public DatabaseImpl getDatabase() throws JsonException {
        return _database;
    }
    
    /**
     * Get the store identifier.
     */
    @Override
    public String getId() throws JsonException {
        return getStoreDef().getString("id");
    }
    
    /**
     * Get the store label.
     */
    public String getLabel() throws JsonException {
        return getStoreDef().getString("label");
    }
    
    /**
     * Check if full text search is enabled on that store.
     */
    public boolean isFtSearchEnabled() throws JsonException {
        return getStoreDef().getBoolean("fulltextEnabled");
    }
    
    public boolean isTaggingEnabled() throws JsonException {
        return getStoreDef().getBoolean("taggingEnabled");
    }

    public boolean isReadMarkEnabled() throws JsonException {
        return getStoreDef().getBoolean("readMarkEnabled");
    }
    
    /**
     * Check if this store is a local or remote store.
     */
    public boolean isLocalStore() throws JsonException {
        return getStoreDef().getBoolean("localStore");
    }
    
    /**
     * Delete a document from this store.
     */
    public int deleteDocument(String unid) throws JsonException {
        // Option 0 is the default passed by every shorter overload in this class.
        return deleteDocument(unid, 0);
    }
    
    /**
     * Delete a document from this store.
     */
    public int deleteDocument(String unid, int options) throws JsonException {
        // Same permission check as deleteAllDocuments, done before the request is built.
        getDatabase().checkDeleteDocument();
        return getHttpStoreClient().deleteDocument(_database._name, _name, unid, options);
    }
    
    /**
     * Delete all documents from this store.
     */
    public int deleteAllDocuments() throws JsonException {
        return deleteAllDocuments(0);
    }
    
    /**
     * Delete all documents from this store.
     */
    public int deleteAllDocuments(int options) throws JsonException {
        return deleteAllDocuments(options,0);
    }
    
    
    /**
     * Delete all document from this store.
     */
    public int deleteAllDocuments(int options, long before) throws JsonException {
        // Every overload ends here. A before value of 0 is what the shorter overloads pass.
        getDatabase().checkDeleteDocument();
        return getHttpStoreClient().deleteAllDocuments(_database._name, _name, null, options, before);
    }
    public boolean documentExists(String unid) throws JsonException {
        // The answer comes from the "exists" member of the server response.
        JsonObject res = getHttpStoreClient().documentExists(_database._name,_name,unid);
        return res.getBoolean("exists");
    }

    public boolean documentExistsByIndex(String indexName, Object key) throws JsonException {
        JsonObject res = getHttpStoreClient().documentExistsByIndex(_database._name, _name, indexName, key);
        return res.getBoolean("exists");
    }
    
    /**
     * Check if a document has been deleted from this store.
     * @param unid Document Unique ID.
     * @return true if the document has been deleted
     */
    public boolean documentDeleted(String unid) throws JsonException {
        JsonObject res = getHttpStoreClient().documentDeleted(_database._name, _name, unid);
        // The server reports deletion through the "deleted" member.
        return res.getBoolean("deleted");
    }

    /**
     * Return the total count of documents stored physically in the store.
     */
    public int documentCount() throws JsonException {
        JsonObject res = getHttpStoreClient().documentCount(_database._name, _name);
        return res.getInt("count");
    }
    
    /**
     * Retrieve the list of all documents in the store.
     * return The document Unique IDs.
     */
    public IdList getDocuments() throws JsonException {
        return new IdListImpl(getHttpStoreClient().getDocuments(_database._name, _name));
    }
    
    /**
     * Return the total count of children documents for a given document.
     */
    public int childrenCount(String unid) throws JsonException {
        JsonObject res = getHttpStoreClient().childrenCount(_database._name, _name, unid);
        return res.getInt("count");
    }
    
    /**
     * Retrieve the children of a given document.
     * @param unid The parent unid.
     * @return The document unique IDs of the children.
     */
    public IdList getChildren(String unid) throws JsonException {
        return new IdListImpl(getHttpStoreClient().getChildren(_database._name, _name, unid));
    }
    
    /**
     * Retrieve the synchronized documents for a given document.
     * @param unid The master document unique IDs.
     * @return The document IDs of all documents synchronized with that master.
     */
    public IdList getSyncSlaves(String unid) throws JsonException {
        return new IdListImpl(getHttpStoreClient().getSyncSlaves(_database._name, _name, unid));
    }
    
    /**
     * Create a new document.
     */
    @Override
    public DocumentImpl newDocument() throws JsonException {
        return newDocument(null);
    }
    
    /**
     * Create a new document.
     * @param unid The unique ID of the new document.
     */
    @Override
    public DocumentImpl newDocument(String unid) throws JsonException {
        // Runs before the request, so the permission check is applied before anything reaches the
        // server.
        getDatabase().checkCreateDocument();
        JsonObject json = getHttpStoreClient().newDocument(_database._name, _name, unid);
        DocumentImpl doc = new DocumentImpl(this,null);
        doc.updateJson(json);
        return doc;
    }

    /**
     * Load a document.
     * @param unid The unique ID of the document.
     * @return The document; a missing one throws, as in the local store.
     */
    @Override
    public DocumentImpl loadDocument(String unid) throws JsonException {
        // Loads with options 0.
        return loadDocument(unid, 0);
    }
    
    /**
     * Load a document with options.
     * @param unid The Unique ID of the document.
     * @return The document, or null if not found with DOCUMENT_NULL (else it throws).
     */
    @Override
    public DocumentImpl loadDocument(String unid, int options) throws JsonException {
        JsonObject json = getHttpStoreClient().loadDocument(_database._name, _name, unid, options);
        if( json!=null ) {
            DocumentImpl doc = new DocumentImpl(this,unid);
            doc.setJson(null);
            doc.updateJson(json);
            
            // Drops any cached social data for this document so that the next social read fetches
            // fresh values from the server.
            this.clearSocialDataCache( doc.getUnid() );

            return doc;
        }
        if((options & DOCUMENT_NULL)==0) {
            throw new JsonDBException(null, JsonDBException.Type.DocumentDoesNotExist, "Document with unid {0} does not exist, {1}", unid, toString());
        }
        return null;
    }
    
    /**
     * Load a document.
     * @param indexName The index name.
     * @param key The index key.
     * @return The document or null if not found.
     */
    @Override
    public DocumentImpl loadDocumentByIndex(String indexName, Object key ) throws JsonException {
        return loadDocumentByIndex(indexName, key, 0);
    }
    
    /**
     * Load a document with options.
     * @param indexName The index name.
     * @param key The index key.
     * @return The document or null if not found.
     */
    @Override
    public DocumentImpl loadDocumentByIndex(String indexName, Object key, int options) throws JsonException {
        JsonObject json = getHttpStoreClient().loadDocumentByIndex(_database._name, _name, indexName, key, options);
        if( json!=null ) {
            // The lookup key is not the unid, so the unid is taken from the server response.
            DocumentImpl doc = new DocumentImpl(this,json.getString("unid"));
            doc.updateJson(json);
            
            this.clearSocialDataCache( doc.getUnid() );
            
            return doc;
        }
        return null;
    }


    public void loadDocument( String unid, DocumentHandler handler) throws JsonException {
        this.loadDocument(unid, 0, handler);
    }
    
    
    public void loadDocument( String unid, int options, DocumentHandler handler) throws JsonException {
        DocumentImpl doc = this.loadDocument(unid, options);

        // loadDocument(unid, options) already cleared this entry. Clearing again leaves the same
        // state.
        if( doc!=null ) {
            this.clearSocialDataCache( doc.getUnid() );
        }
        
        // The handler is also called when nothing was found, and it then receives null.
        if( handler!=null ) {
            handler.handle(doc);
        }
    }

    public void loadDocumentByIndex( String indexName, Object key, DocumentHandler handler) throws JsonException {
        this.loadDocumentByIndex(indexName, key, 0, handler);
    }
    
    
    public void loadDocumentByIndex( String indexName, Object key, int options, DocumentHandler handler) throws JsonException {
        DocumentImpl doc = this.loadDocumentByIndex(indexName, key, options);

        if( doc!=null ) {
            this.clearSocialDataCache( doc.getUnid() );
        }
        
        if( handler!=null ) {
            handler.handle(doc);
        }
    }
    

    public Object getTags(int maxTags, boolean sortedByName) throws JsonException {
        return getHttpStoreClient().getTags(_database._name, _name, maxTags, sortedByName);
    }
    
    /**
     * A null or empty unid empties the whole cache. Otherwise only that document's entry is
     * dropped. Nothing happens before the cache has been created.
     */
    public void clearSocialDataCache( String unid ) throws JsonException {
        if( social!=null ) {
            if( StringUtil.isEmpty(unid) ) {
                social.clear();
            } else {
                social.remove(unid);
            }
        }
    }

    public boolean isShared( String unid, String userName ) throws JsonException {
        return this.getSocialData(unid, userName).share;
    }

    public void share( String unid, boolean share, String userName ) throws JsonException {
        // Only share is sent. The null arguments leave read and rate unchanged in the request.
        JsonObject o = getHttpStoreClient().updateSocialData(_database._name, _name, unid, share, null, null, userName);
        updateAggregatedData(unid, userName, o);
    }

    public int getShareCount( String unid ) throws JsonException {
        // A null user name resolves to the current user, so the aggregate is read from that user's
        // cached entry when present.
        return this.getSocialData(unid,null).shareCount;
    }
    
    public int getRate( String unid, String userName ) throws JsonException {
        return this.getSocialData(unid, userName).rate;
    }

    public void rate( String unid, int rate, String userName ) throws JsonException {
        // Only the rate is sent. The response refreshes the local values through
        // updateAggregatedData.
        JsonObject o = getHttpStoreClient().updateSocialData(_database._name, _name, unid, null, null, rate, userName);
        updateAggregatedData(unid, userName, o);
    }

    public double getRateAvg( String unid ) throws JsonException {
        return this.getSocialData(unid, null).rateAvg;
    }

    public double getRateSum( String unid ) throws JsonException {
        return this.getSocialData(unid, null).rateSum;
    }

    public boolean isRead( String unid, String userName ) throws JsonException {
        return this.getSocialData(unid, userName).read;
    }

    public void markRead( String unid, boolean read, String userName ) throws JsonException {
        // Only the read flag is sent. Read and share are passed in different argument positions.
        JsonObject o = getHttpStoreClient().updateSocialData(_database._name, _name, unid, null, read, null, userName);
        updateAggregatedData(unid, userName, o);
    }
    
    public int getReadCount( String unid ) throws JsonException {
        return this.getSocialData(unid,null).readCount;
    }
    
    @Override
    public CursorImpl openCursor() throws JsonException {
        // The cursor is created locally on the client
        CursorImpl c = new CursorImpl(this);
        // No server call happens here, so opening a cursor cannot fail on the network.
        return c;
    }
    
    public boolean indexExists(String name) throws JsonException {
        // Only the store definition is checked. No request is made to the server.
        JsonObject indexes = getStoreDef().getObject("indexes");
        if( indexes!=null ) {
            if( indexes.containsKey(name) ) {
                return true;
            }
        }
        return false;
    }

    public String[] getIndexList() throws JsonException {
        JsonObject indexes = getStoreDef().getObject("indexes");
        if( indexes!=null ) {
            // The array is sized from the map, and the names are copied in keySet iteration order.
            String[] names = new String[indexes.size()];
            int i=0;
            for( String name: indexes.keySet() ) {
                names[i++] = name;
            }
            return names;
        }
        // A store without an "indexes" object yields an empty array, not null.
        return StringUtil.EMPTY_STRING_ARRAY;
    }

    @Override
    public IndexImpl getIndex(String name) throws JsonException {
        // The index object is built on every call without checking that the name exists. Use
        // indexExists to check.
        return new IndexImpl(this,name);
    }
    
    // ===========================================================
    // Internal API
    // ===========================================================
    
    HttpStoreClient getHttpStoreClient() throws JsonException {
        return _database.getHttpStoreClient();
    }
    
    // ===========================================================
    // JSON API
    // ===========================================================
        
    protected JsonObject getStoreDef() throws JsonException {
        // Store metadata is read from the database definition on every call. This is why getId,
        // getLabel and the feature flags all depend on it.
        JsonObject stores = _database.getDatabaseDef().getObject("stores"); 
        if( stores!=null ) {
            JsonObject store = stores.getObject(_name);
            if( store!=null ) {
                return store;
            }
        }
        // Missing metadata, either no "stores" object or no entry for this name, is reported as an
        // exception and never as null.
        throw new JSONHttpDBException(null, "Cannot read meta-data for store {0}, database {1}", _name, _database);
    }

    /**
     * Only the current user's data is served from the cache. Any other user name always costs a
     * server round trip. The result is then stored through updateAggregatedData.
     */
    private SocialData getSocialData( String unid, String userName ) throws JsonException {
        boolean currentUser = isCurrentUser(userName);
        if( currentUser && social!=null ) {
            // Check the cache
            SocialData data = social.get(unid);
            if( data!=null ) {
                return data;
            }
        }
        // First time or different user, load it from the server
        JsonObject o = getHttpStoreClient().getSocialData(_database._name,_name, unid, userName);
        return updateAggregatedData(unid,userName,o);
    }
    
    
    /**
     * Fills the result from a server response. For the current user, or an empty user name, the
     * object is the cached entry for unid, created on first use. For any other user it is a fresh
     * object that is never cached.
     */
    private SocialData updateAggregatedData( String unid, String userName, JsonObject o ) throws JsonException {
        // Update the cache if this is the current account
        boolean currentUser = isCurrentUser(userName);
        SocialData data;
        if( currentUser ) {
            if( social==null ) {
                social = new HashMap<String,SocialData>();
            }
            data = social.get(unid);
            if( data==null ) {
                data = new SocialData();
                social.put(unid,data);
            }
        } else {
            data = new SocialData();
        }
        // Update the data
        data.read = o.getBoolean("read");
        data.share = o.getBoolean("share");
        data.rate = o.getInt("rate");
        // Always refresh aggregated data if available
        SocialData cdata = social!=null ? social.get(unid) : null;
        if( cdata!=null ) {
            cdata.readCount = o.getInt("readCount");
            cdata.shareCount = o.getInt("shareCount");
            cdata.rateAvg = o.getDouble("rateAvg");
            cdata.rateSum = o.getDouble("rateSum");
        }
        return data;
    }
    
    /**
     * A null or empty name always counts as the current user, even when that user is anonymous. A
     * non-empty name matches only the DN of a non-anonymous user, so an anonymous session never
     * treats a named user as itself.
     */
    private boolean isCurrentUser( String userName ) throws JsonException {
        if( StringUtil.isEmpty(userName) ) {
            return true;
        }
        User u = getSession().getUser();
        if( !u.isAnonymous() && (StringUtil.isEmpty(userName) || StringUtil.equals(userName,u.getDn())) ) {
            return true;
        }
        return false;
    }
}
