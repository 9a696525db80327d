package com.pelmerio.jsonstore.http;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.util.IOExceptionEx;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.IdList;
import com.pelmerio.jsonstore.impl.IdListImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpStoreClient {
    
    /**
     * Default transport for cursor queries, read through cursorAsGet(). False means POST with a
     * JSON body.
     */
    private static final boolean CURSOR_AS_GET      = false;
    
    private static final String ATTR_INSTANCE = "instance";
    
    private HttpClient httpClient;
    private String     instanceName;
    
    public HttpStoreClient(HttpClient httpClient, String instanceName) {
        this.httpClient = httpClient;
        this.instanceName = instanceName;
        // And initialize the connector
        httpClient.setJsonBinary(true);
    }
    
    public HttpClient getHttpClient() {
        return httpClient;
    }
    /**
     * Every store-level call starts from this map so the instance name reaches the server. The
     * instance is added only when the name is non-null. An empty name is still sent.
     */
    private Map<String,Object> queryString() {
        Map<String,Object> params = HttpClient.queryString();
        if(instanceName!=null) {
            params.put(ATTR_INSTANCE,instanceName);
        }
        return params;
    }
    
    /**
     * Get the current user.
     */
    public UserImpl getUserImpl() throws JsonException {
        // Starts from the bare query string, so the instance name is not sent with this request.
        Map<String,Object> params = HttpClient.queryString();
        JsonObject o = (JsonObject)httpClient.getAsJson(new String[]{"user"}, params);
        return userFromJson(o);
    }
    /**
     * Groups and roles are optional in the JSON and become null when missing. If either is present
     * but not an array, the cast throws ClassCastException.
     */
    public static UserImpl userFromJson(JsonObject o) throws JsonException {
        String dn = o.getString("dn");
        String cn = o.getString("cn");
        JsonArray jsGroups = (JsonArray)o.get("_groups");
        String[] groups = toArray(jsGroups);
        JsonArray jsRoles = (JsonArray)o.get("_roles");
        String[] roles = toArray(jsRoles);
        UserImpl u = new UserImpl(dn,cn,groups,roles);
        return u;
    }
    /**
     * Returns null for a null array, so a missing list stays distinct from an empty one.
     */
    private static String[] toArray(JsonArray a) {
        if(a!=null) {
            String[] s = new String[a.length()];
            for(int i=0;i<s.length;i++) {
                s[i] = a.optString(i);
            }
            return s;
        }
        return null;
    }

    // ================================================================================
    // Database
    // ================================================================================

    /**
     * Returns the list of the databases.
     */
    public String[] getDatabaseList() throws JsonException {
        Map<String,Object> params = HttpClient.queryString();
        JsonArray o = (JsonArray)httpClient.getAsJson(new String[]{"databases"},params);        
        // Each entry must be a string, read in server order.
        String[] s = new String[o.length()];
        for(int i=0;i<s.length;i++) {
            s[i] = o.getString(i);
        }
        return s;
    }

    /**
     * Deploys a database.
     * @param databaseName the name of the database to deploy
     * @param meta a JsonObject representing the meta-data to use to create the database
     */
    public void deployDatabase(String databaseName, Object meta, int deployMode) throws JsonException {
        // A deploy mode of zero or less is not sent, leaving the choice to the server.
        Map<String,Object> params = HttpClient.queryString();
        if(deployMode>0) {
            params.put("deploymode",deployMode);
        }
        HttpClient.HttpContent content = new HttpClient.HttpContentJson(meta);
        httpClient.postAsEmpty(new String[]{"databases",databaseName,"deploy"},params,content);
    }

    /**
     * Undeploys a database.
     * @param databaseName the name of the database to undeploy
     */
    public void undeployDatabase(String databaseName) throws JsonException {
        // Sends no parameters at all, so the instance name is not part of this request.
        httpClient.getAsEmpty(new String[]{"databases",databaseName,"undeploy"},null);
    }

    /**
     * Resets a database.
     * @param databaseName the name of the database to reset
     * @param instanceName the name of the instance to reset (may be <code>null</code>)
     */
    public void resetDatabase(String databaseName, String instanceName) throws JsonException {
        // The instanceName parameter hides the field. Only this argument decides the instance, and
        // it is left out when null or empty.
        Map<String,Object> params = HttpClient.queryString();
        if(StringUtil.isNotEmpty(instanceName)) {
            params.put("instance",instanceName);
        }
        httpClient.getAsEmpty(new String[]{"databases",databaseName,"reset"},params);
    }

    /**
     * Returns all the database instances for a database name.
     * @param databaseName the name of the specified database
     */
    public String[] getDatabaseInstances(String databaseName) throws JsonException {
        JsonArray o = (JsonArray)httpClient.getAsJson(new String[]{"databases",databaseName,"instances"},null);        
        return o.toStringArray();
    }

    /**
     * Returns the database metadata
     * @param databaseName the name of the specified database
     */
    public JsonObject getDatabaseMetaData(String databaseName, String instanceName, boolean sessionData) throws JsonException {
        Map<String,Object> params = HttpClient.queryString();
        // The instance key is always sent here, with an empty value when no name is given, unlike
        // resetDatabase which leaves it out.
        params.put("instance",StringUtil.isNotEmpty(instanceName)?instanceName:"");
        if(sessionData) {
            params.put("sessiondata",sessionData);
        }
        JsonObject res = (JsonObject)httpClient.getAsJson(new String[]{"databases",databaseName},params);
        return res;
    }

    /**
     * Returns a database view document count.
     * @param databaseName the name of the specified database
     */
    public JsonObject databaseDocumentCount(String databaseName) throws JsonException {
        Map<String,Object> params = queryString();
        JsonObject res = (JsonObject)httpClient.getAsJson(new String[]{"databases",databaseName,"documentscount"},params);
        return res;
    }

    /**
     * Deletes all the Documents in a database.
     * @param databaseName the name of the specified database
     * @param options the delete options
     */
    public int deleteAllDatabaseDocuments(String databaseName, int options) throws JsonException {
        // Passes before=0, which is not sent, so documents are deleted without a date limit.
        return deleteAllDatabaseDocuments(databaseName, options, 0);
    }

    /**
     * Deletes all the Documents in a database.
     * @param databaseName the name of the specified database
     * @param options the delete options
     * @param before the deletion limit, ignored if not positive
     */
    public int deleteAllDatabaseDocuments(String databaseName, int options, long before) throws JsonException {
        Map<String,Object> params = queryString();
        // Zero and negative limits are left out. Options are sent only when non-zero, so the
        // server defaults apply otherwise.
        if(before>0) {
            params.put("before",before);
        }
        if(options!=0) {
            params.put("options",options);
        }
        JsonObject res = (JsonObject)httpClient.deleteAsJson(new String[]{"databases",databaseName,"documents"},params);
        return res.getInt("count");
    }

    // ================================================================================
    // Text searches
    // ================================================================================

    /**
     * Updates the fulltext search index of a database
     * @param databaseName the name of the specified database
     * @param async if asynchronous
     */
    public void updateFtSearchIndex(String databaseName, boolean async) throws JsonException {
        Map<String,Object> params = queryString();
        if(async) {
            params.put("async", "true");
        }
        httpClient.getAsEmpty(new String[]{"databases",databaseName,"updateftindex"},params);
    }

    // ================================================================================
    // Document Store
    // ================================================================================
    
    /**
     * Delete a Document
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store, or null for a document "id:nnn" of the database
     * @param unid the document UNID
     * @param options document delete options
     * @return the number of deleted documents 
     */
    public int deleteDocument(String databaseName, String storeName, String unid, int options) throws JsonException {
        Map<String,Object> params = queryString();
        // Options of 0 are not sent, so the request carries no options parameter.
        if(options!=0) {
            params.put("options",options);
        }
        JsonObject res = (JsonObject)httpClient.deleteAsJson(storeName!=null ? new String[]{"databases",databaseName,"stores",storeName,"documents",unid} : new String[]{"databases",databaseName,"documents",unid},params);
        return res.getInt("count");
    }

    /**
     * Deletes all the documents in an index
     * This deletes the documents for which the selected index if the primary index.
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store
     * @param indexName the name of the index to delete all the documents for
     * @param options document delete options 
     * @param before the deletion limit, ignored if not positive
     * @return the number of deleted documents 
     */
    public int deleteAllDocuments(String databaseName, String storeName, String indexName, int options, long before) throws JsonException {
        Map<String,Object> params = queryString();
        if(before>0) {
            params.put("before",before);
        }
        if(options!=0) {
            params.put("options",options);
        }
        JsonObject res;
        // A null or empty index name deletes across the whole store rather than through an index.
        if(StringUtil.isNotEmpty(indexName)) {
            // And the deleteall index version
            res = (JsonObject)httpClient.deleteAsJson(new String[]{"databases",databaseName,"stores",storeName,"indexes",indexName,"documents"},params);
        } else {
            res = (JsonObject)httpClient.deleteAsJson(new String[]{"databases",databaseName,"stores",storeName,"documents"},params);
        }
        return res.getInt("count");
    }

    /**
     * Check that a document exists or not.
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store
     * @param unid the document UNID
     * @return a JsonObject like: { unid: "xxx" }
     */
    public JsonObject documentExists(String databaseName, String storeName, String unid) throws JsonException {
        Map<String,Object> params = queryString();
        JsonObject res = (JsonObject)httpClient.getAsJson(new String[]{"databases",databaseName,"stores",storeName,"documentexists",unid},params);
        return res;
    }

    /**
     * Check that a document exists or not 
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store
     * @param id the ID of the document
     * @return a JsonObject like: { unid: "xxx" }
     */
    public JsonObject documentExistsById(String databaseName, String storeName, int id) throws JsonException {
        Map<String,Object> params = queryString();
        JsonObject res = (JsonObject)httpClient.getAsJson(new String[]{"databases",databaseName,"documentexists",Integer.toString(id)},params);
        return res;
    }

    /**
     * Looks for a document given an index key
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store
     * @param indexName the name of the index to look for
     * @param key the key to look for
     * @return a JsonObject like: { unid: "xxx" }
     */
    public JsonObject documentExistsByIndex(String databaseName, String storeName, String indexName, Object key) throws JsonException {
        Map<String,Object> params = queryString();
        String jkey = keyAsString(key); 
        JsonObject res = (JsonObject)httpClient.getAsJson(new String[]{"databases",databaseName,"stores",storeName,"indexes",indexName,"documentexists",jkey},params);
        return res;
    }
    
    /**
     * Check that a document has been deleted or not.
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store
     * @param unid the document UNID
     * @return a JsonObject like: { unid: "xxx" }
     */
    public JsonObject documentDeleted(String databaseName, String storeName, String unid) throws JsonException {
        Map<String,Object> params = queryString();
        JsonObject res = (JsonObject)httpClient.getAsJson(new String[]{"databases",databaseName,"stores",storeName,"documentdeleted",unid},params);
        return res;
    }

    /**
     * Document count 
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store
     * @return a JsonObject like: { count: 0 }
     */
    public JsonObject documentCount(String databaseName, String storeName) throws JsonException {
        Map<String,Object> params = queryString();
        JsonObject res = (JsonObject)httpClient.getAsJson(new String[]{"databases",databaseName,"stores",storeName,"documentscount"},params);
        return res;
    }

    /**
     * Retrieves the list of all the document ids in a store.
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store (can be <code>null</code>)
     */
    public JsonArray getDocuments(String databaseName, String storeName) throws JsonException {
        Map<String,Object> params = queryString();
        JsonArray res = (JsonArray)httpClient.getAsJson(new String[]{"databases",databaseName,"stores",storeName,"documentids"},params);
        return res;
    }

    /**
     * Counts the children of a document.
     * If the unid is empty, get the root entries.
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store
     * @param unid the parent document UNID
     * @return a JsonObject like: { count: 0 }
     */
    public JsonObject childrenCount(String databaseName, String storeName, String unid) throws JsonException {
        Map<String,Object> params = queryString();
        JsonObject res = (JsonObject)httpClient.getAsJson(new String[]{"databases",databaseName,"stores",storeName,"childrencount",unid},params);
        return res;
    }
    
    /**
     * Retrieve all the children unids for a document.
     * If the unid is empty, get the root entries.
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store
     * @param unid the parent document UNID
     * @return a JsonArray like: [ { meta: {count:0} }, { key: "unid", unid:"unid" } ]
     */
    public JsonArray getChildren(String databaseName, String storeName, String unid) throws JsonException {
        Map<String,Object> params = queryString();
        JsonArray res = (JsonArray)httpClient.getAsJson(new String[]{"databases",databaseName,"stores",storeName,"children",unid},params);
        return res;
    }

    /**
     * Retrieves the sync slaves of a document.
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store
     * @param unid the document UNID
     */
    public JsonArray getSyncSlaves(String databaseName, String storeName, String unid) throws JsonException {
        Map<String,Object> params = queryString();
        JsonArray res = (JsonArray)httpClient.getAsJson(new String[]{"databases",databaseName,"stores",storeName,"syncslaves",unid},params);
        return res;
    }

    // ================================================================================
    // Documents
    // ================================================================================

    /**
     * Creates a new document.  
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store (can be <code>null</code>)
     * @param unid the document UNID (can be <code>null</code>)
     * @return the new JSON document or <code>null</code> it was not not found
     */
    public JsonObject newDocument(String databaseName, String storeName, String unid) throws JsonException {
        Map<String,Object> params = queryString();
        if(StringUtil.isNotEmpty(unid)) {
            params.put("unid", unid);
        }
        JsonObject docAsJson = (JsonObject)httpClient.getAsJson(new String[]{"databases",databaseName,"stores",storeName,"newdocument"},params);
        return docAsJson;
    }

    /**
     * Loads a document by its unid.
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store
     * @param unid the document UNID
     * @param options the document options
     * @return the JSON document or <code>null</code> it was not not found
     */
    public JsonObject loadDocument(String databaseName, String storeName, String unid, int options) throws JsonException {
        Map<String,Object> params = queryString();
        if(options!=0) {
            params.put("options",options);
        }
        JsonObject docAsJson = (JsonObject)httpClient.getAsJson(new String[]{"databases",databaseName,"stores",storeName,"documents",unid},params);
        return docAsJson;
    }

    /**
     * Loads a document by its id.
     * @param databaseName the name of the specified database
     * @param id the document id
     * @param options the document options
     * @return the JSON document or <code>null</code> it was not not found
     */
    public JsonObject loadDocumentById(String databaseName, int id, int options) throws JsonException {
        Map<String,Object> params = queryString();
        if(options!=0) {
            params.put("options",options);
        }
        JsonObject docAsJson = (JsonObject)httpClient.getAsJson(new String[]{"databases",databaseName,"documents",Integer.toString(id)},params);
        return docAsJson;
    }

    /**
     * Loads a document from an index key.
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store (can be <code>null</code>)
     * @param indexName the name of the index to load from
     * @param key the key value
     * @param options the document options
     * @return the loaded JSON document, or <code>null</code> if it was not found
     */
    public JsonObject loadDocumentByIndex(String databaseName, String storeName, String indexName, Object key, int options) throws JsonException {
        Map<String,Object> params = queryString();
        if(options!=0) {
            params.put("options",options);
        }
        String jkey = keyAsString(key); 
        JsonObject docAsJson = (JsonObject)httpClient.getAsJson(new String[]{"databases",databaseName,"stores",storeName,"indexes",indexName,"documents",jkey},params);
        return docAsJson;
    }

    /**
     * Gets the document lock
     * @param databaseName the name of the specified database
     * @param id the document id
     * @return a JsonObject like: {"duration": duration, "owner": "...name of the owner..."}
     */
    public JsonObject getDocumentlock(String databaseName, int id) throws JsonException {
        JsonObject docAsJson = (JsonObject)httpClient.getAsJson(new String[]{"databases",databaseName,"documents",Integer.toString(id),"lock"});
        return docAsJson;
    }

    /**
     * Locks a Document for the current session.
     * If the document was previously locked by another person, this method will successfully lock the document
     *  if the previous lock has expired, and otherwise fails.
     * If the document is already locked by the current session, its existing lock is extended.
     * @param databaseName the name of the specified database
     * @param id the document id to lock
     * @param delay the optional lock delay, ignored if not positive
     * @return a JsonObject like: {"duration": duration, "owner": "...name of the owner..."}
     */
    public JsonObject lockDocument(String databaseName, int id, long delay) throws JsonException {
        Map<String,Object> params = queryString();
        // A delay of zero or less is not sent, so the server's default lock duration applies.
        if(delay>0) {
            params.put("delay",delay);
        }
        JsonObject docAsJson = (JsonObject)httpClient.postAsJson(new String[]{"databases",databaseName,"documents",Integer.toString(id),"lock"},params);
        return docAsJson;
    }

    /**
     * Unlocks the Document for the current session.
     * @param databaseName the name of the specified database
     * @param id the document id to unlock
     * @return a JsonObject like: {"duration": duration, "owner": "...name of the owner..."}
     */
    public JsonObject unlockDocument(String databaseName, int id) throws JsonException {
        JsonObject docAsJson = (JsonObject)httpClient.postAsJson(new String[]{"databases",databaseName,"documents",Integer.toString(id),"unlock"});
        return docAsJson;
    }

    // ================================================================================
    // Tags
    // ================================================================================
    
    /**
     * Loads a document's tags.
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store (can be <code>null</code>)
     * @param maxTags the maximum number of tags. A value less than or equal to 0 means all the tags
     * @return a JsonArray like { [ tag: "technology", count: 2 ] }
     */
    public JsonArray getTags(String databaseName, String storeName, int maxTags, boolean sortByName) throws JsonException {
        Map<String,Object> params = queryString();
        // A maxTags of zero or less is omitted, and the server then returns all tags.
        if(maxTags>0) {
            params.put("maxtags",maxTags);
        }
        if(sortByName) {
            params.put("sortbyname",true);
        }
        JsonArray res = (JsonArray)httpClient.getAsJson(new String[]{"databases",databaseName,"stores",storeName,"tags"},params);
        return res;
    }

    // ================================================================================
    // Social Data
    // ================================================================================
    
    /**
     * Get the social data of the specified document
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store (can be <code>null</code>)
     * @param unid the document UNID
     * @param userName the current user name
     * @return a JsonObject like: {"like": true, "read": false, "rate": 10}
     */
    public JsonObject getSocialData(String databaseName, String storeName, String unid, String userName) throws JsonException {
        Map<String,Object> params = queryString();
        if(StringUtil.isNotEmpty(userName)) {
            params.put("user", userName);
        }
        JsonObject result = (JsonObject)httpClient.getAsJson(new String[]{"databases",databaseName,"stores",storeName,"documents",unid,"social"},params);
        return result;
    }
    
    /**
     * Updates the social data information.
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store (can be <code>null</code>)
     * @param unid the document UNID
     * @param share the sharing information. <code>null</code> means no change
     * @param read the read information. <code>null</code> means no change
     * @param rate the rating information. <code>null</code> means no change
     * @param userName the current user name
     * @return a JsonObject like: {"like": true, "read": false, "rate": 10}
     */
    public JsonObject updateSocialData(String databaseName, String storeName, String unid, Boolean share, Boolean read, Integer rate, String userName) throws JsonException {
        Map<String,Object> params = queryString();
        if(StringUtil.isNotEmpty(userName)) {
            params.put("user", userName);
        }
        // Each social value is sent only when non-null, so null leaves that value unchanged on the
        // server. Everything goes in parameters; the PUT has no body.
        if(share!=null) {
            params.put("share", share);
        }
        if(read!=null) {
            params.put("read", read);
        }
        if(rate!=null) {
            params.put("rate", rate);
        }
        JsonObject result = (JsonObject)httpClient.putAsJson(new String[]{"databases",databaseName,"stores",storeName,"documents",unid,"social"},params);
        return result;
    }

    // ================================================================================
    // Object persistences
    // ================================================================================

    /**
     * Saves or creates a document in a store.
     * @param databaseName the name of the specified database
     * @param storeName the name of the specified store (can be <code>null</code>)
     * @param id the document id or <code>0</code> if that document needs to be created
     * @param unid the document unid - It is useful when we need to create the new document with the given unid. 
     * @return the document as JSON
     */
    public JsonObject save(String databaseName, String storeName, int id, String unid, int options, JsonObject docAsJson, List<AttachmentImpl> attachments) throws JsonException {
        // Id 0 is the only marker for a new document. New documents are POSTed, to the unid path
        // when a unid is given, or else to the store so the server assigns one. Existing documents
        // are PUT to their unid.
        boolean newDocument = (id==0);
        Map<String,Object> params = queryString();
        if(options!=0) {
            params.put("options",options);
        }
        List<HttpClient.BinaryAttachment> col = null;
        if(attachments!=null && !attachments.isEmpty()) {
            int count = attachments.size();
            for(int i=0;i<count;i++) {
                final AttachmentImpl att = attachments.get(i);
                // Only send the created or updated attachments
                if((att._dbOperation==Attachment.OP_CREATED) || (att._dbOperation==Attachment.OP_UPDATED)) {
                    if(col==null) {
                        col = new ArrayList<HttpClient.BinaryAttachment>();
                    }
                    // Adapter from the store attachment to the HTTP client's attachment. Its
                    // methods may only throw IOException, so JsonException is wrapped in
                    // IOExceptionEx. The data is read only when the client calls copyTo while
                    // writing the request.
                    col.add(new HttpClient.BinaryAttachment() {
                        @Override
                        public String getName() throws IOException {
                            try {
                                return att.getName();
                            } catch(JsonException ex) {
                                throw new IOExceptionEx(ex);
                            }
                        }
                        @Override
                        public void copyTo(OutputStream os) throws IOException {
                            try {
                                att.read(os);
                            } catch(JsonException ex) {
                                throw new IOExceptionEx(ex);
                            }
                        }
                    });
                }
            }
        }
        // The content is built before the branch because all three requests send the same body and
        // parameters.
        HttpClient.HttpContent content = new HttpClient.HttpContentJson(docAsJson,col);
        if(newDocument) {
            if(StringUtil.isEmpty(unid)) {
                docAsJson = (JsonObject)httpClient.postAsJson(new String[]{"databases",databaseName,"stores",storeName,"documents"},params,content);                
            } else {
                docAsJson = (JsonObject)httpClient.postAsJson(new String[]{"databases",databaseName,"stores",storeName,"documents",unid},params,content);                
            }
        } else {
            docAsJson = (JsonObject)httpClient.putAsJson(new String[]{"databases",databaseName,"stores",storeName,"documents",unid},params,content);
        }
        return docAsJson;
    }


    // ================================================================================
    // Query Support
    // ================================================================================

    public JsonObject count(CursorImpl cursor, boolean limit) throws JsonException {
        // The full parameter set is written here whatever the transport. _cursorAsJson then writes
        // its own set into the same map, which only overwrites identical keys.
        Map<String,Object> params = _composeParams(cursor, queryString(), true);
        if(limit) {
            // Sent only when requested. Otherwise no countlimit parameter goes to the server.
            params.put("countlimit",true);
        }
        return (JsonObject)_cursorAsJson(cursor,"count",params);
    }

    public IdList findIds(CursorImpl cursor) throws JsonException {
        // Only the shared parameters are passed in, and _cursorAsJson adds the cursor's own. A
        // null reply gives null rather than an empty list.
        JsonArray a = (JsonArray)_cursorAsJson(cursor,"ids",queryString());
        if(a!=null) {
            int len = a.length(); 
            IdListImpl ids = new IdListImpl(len);
            for(int i=0; i<len; i++) {
                ids.add(a.optInt(i));
            }
            return ids;
        }
        return null;
    }

    public int deleteCursor(CursorImpl cursor, int options) throws JsonException {
        Map<String,Object> params = _composeParams(cursor, queryString(), true);
        if(options!=0) {
            params.put("options",options);
        }
        JsonObject res;
        if(cursor.getIndex() != null) {
            // Picks the narrowest scope the cursor defines: index, then store, then the whole
            // database. The server returns the number of deleted documents as "count".
            res = (JsonObject)httpClient.deleteAsJson(new String[]{"databases",cursor.getDatabase().getId(),"stores",cursor.getStore().getId(),"indexes",cursor.getIndex().getId(),"deleteall"},params);
        } else if(cursor.getStore() != null) {
            res = (JsonObject)httpClient.deleteAsJson(new String[]{"databases",cursor.getDatabase().getId(),"stores",cursor.getStore().getId(),"deleteall"},params);
        } else {
            res = (JsonObject)httpClient.deleteAsJson(new String[]{"databases",cursor.getDatabase().getId(),"deleteall"},params);
        }
        return res.getInt("count");
    }

    public void markAllRead(CursorImpl cursor, boolean read, String userName) throws JsonException {
        Map<String,Object> params = _composeParams(cursor, queryString(), true);
        params.put("read",read);
        if(StringUtil.isNotEmpty(userName)) {
            params.put("user",userName);
        }
        // The cursor is sent twice: its parameters in the query string and its JSON in the body.
        HttpClient.HttpContent content = new HttpClient.HttpContentJson((JsonObject)cursor.toJson());
        if(cursor.getIndex() != null) {
            httpClient.postAsEmpty(new String[]{"databases",cursor.getDatabase().getId(),"stores",cursor.getStore().getId(),"indexes",cursor.getIndex().getId(),"markallread"},params,content);
        } else if(cursor.getStore() != null) {
            httpClient.postAsEmpty(new String[]{"databases",cursor.getDatabase().getId(),"stores",cursor.getStore().getId(),"markallread"},params,content);
        } else {
            httpClient.postAsEmpty(new String[]{"databases",cursor.getDatabase().getId(),"markallread"},params,content);
        }
    }

    /**
     * Loads a single JSON document via the cursor.
     * @param cursor the cursor definition
     * @return the document as a JSON object
     * @throws JsonException
     */
    public JsonObject findOneJson(CursorImpl cursor) throws JsonException {
        Map<String,Object> params = queryString();
        return (JsonObject)_cursorAsJson(cursor, "entry", params);
    }
    
    public JsonArray findJson(CursorImpl cursor, boolean hierarchical) throws JsonException {
        Map<String,Object> params = queryString();
        // Asks the server for entries as a JSON tree instead of a flat array.
        if(hierarchical) {
            params.put("jsontree", true);
        }
        return (JsonArray)_cursorAsJson(cursor, "entries", params);
    }
    
    /**
     * Chooses the transport from cursorAsGet(). In GET mode the whole cursor is flattened into
     * query parameters. In POST mode it is sent as the JSON body and only the name goes in the
     * query string.
     */
    private Object _cursorAsJson(CursorImpl cursor, String method, Map<String,Object> params) throws JsonException {
        if(cursorAsGet()) {
            // Write the parameters
            _composeParams(cursor, params, true);
            
            // Build the url
            if(cursor.getIndex() != null) {
                // An index is only reached through its store, so a cursor with an index must also
                // have a store, or getStore().getId() fails. The same holds in every index branch
                // below.
                return httpClient.getAsJson(new String[]{"databases",cursor.getDatabase().getId(),"stores",cursor.getStore().getId(),"indexes",cursor.getIndex().getId(),method},params);
            } else if(cursor.getStore() != null) {
                return httpClient.getAsJson(new String[]{"databases",cursor.getDatabase().getId(),"stores",cursor.getStore().getId(),method},params);
            } else {
                return httpClient.getAsJson(new String[]{"databases",cursor.getDatabase().getId(),method},params);
            }
        } else {
            // Only write the parameters, not the options
            _composeParams(cursor, params, false);
            
            // Build the json
            JsonObject json = (JsonObject)cursor.toJson(); 
            HttpClient.HttpContent content = new HttpClient.HttpContentJson(json);
            
            if(cursor.getIndex() != null) {
                return httpClient.postAsJson(new String[]{"databases",cursor.getDatabase().getId(),"stores",cursor.getStore().getId(),"indexes",cursor.getIndex().getId(),method},params,content);
            } else if(cursor.getStore() != null) {
                return httpClient.postAsJson(new String[]{"databases",cursor.getDatabase().getId(),"stores",cursor.getStore().getId(),method},params,content);
            } else {
                return httpClient.postAsJson(new String[]{"databases",cursor.getDatabase().getId(),method},params,content);
            }        
        }
    }

    // By default, use a POST rather than a GET
    protected boolean cursorAsGet() {
        return CURSOR_AS_GET;
    }

    /**
     * Writes cursor fields into the given map and returns that same map, so callers may ignore the
     * result. With allQuery false only the cursor name is written: in POST mode everything else
     * travels in the cursor's JSON body, and writing it here too would put it in two places.
     */
    private Map<String,Object> _composeParams(CursorImpl cursor, Map<String,Object> params, boolean allQuery) throws JsonException {
        if(StringUtil.isNotEmpty(cursor._name)) {
            params.put("name",cursor._name);
        }
        if(allQuery) {
            if(StringUtil.isNotEmpty(cursor._ftSearch)) {
                params.put("ftsearch",cursor._ftSearch);
            }
            // Id 0 means no id filter and is not sent.
            if(cursor._id!=0) {
                params.put("id",cursor._id);
            }
            if(StringUtil.isNotEmpty(cursor._unid)) {
                params.put("unid",cursor._unid);
            }
            if(StringUtil.isNotEmpty(cursor._parentId)) {
                params.put("parentid",cursor._parentId);
            }
            if(cursor._key!=null) {
                params.put("key",keyAsString(cursor._key));
            }
            if(cursor._partialKey!=null) {
                params.put("partialkey",keyAsString(cursor._partialKey));
            }
            if(cursor._tags!=null) {
                params.put("tags",StringArray.join(cursor._tags,',',true));
            }
            // The exclude flags are sent only together with their key. A flag set on a cursor
            // without the matching key is dropped.
            if(cursor._startKey!=null) {
                params.put("startkey",keyAsString(cursor._startKey));
                if(cursor._excludeStart) {
                    params.put("excludestart",true);
                }
            }
            if(cursor._endKey!=null) {
                params.put("endkey",keyAsString(cursor._endKey));
                if(cursor._excludeEnd) {
                    params.put("excludeend",true);
                }
            }
            // Skip and limit are sent as a pair when either is positive, with a negative value
            // clamped to 0. For example skip=-1 and limit=20 sends skip=0 and limit=20; skip=0 and
            // limit=0 sends neither.
            if(cursor._skip>0 || cursor._limit>0) {
                params.put("skip",Math.max(0,cursor._skip));
                params.put("limit",Math.max(0,cursor._limit));
            }
            if(cursor._hierarchical>0) {
                params.put("hierarchical",cursor._hierarchical);
            }
            if(cursor._hierarchySources!=null) {
                params.put("hierarchysources",StringArray.join(cursor._hierarchySources,',',false));
            }
            if(cursor._categoryCount!=0) {
                params.put("categorycount",cursor._categoryCount);
            }
            if(cursor._categoryStart!=0) {
                params.put("categorystart",cursor._categoryStart);
            }
            if(cursor._orderBy!=null) {
                params.put("orderby",StringArray.join(cursor._orderBy,',',false));
            }
            if(cursor._descending) {
                params.put("descending",true);
            }
            // Unlike the other option parameters, cursor options are sent only when positive, not
            // when merely non-zero.
            if(cursor._options>0) {
                params.put("options",cursor._options);
            }
            // The query, extract and aggregator strings are parsed and written out again before
            // being sent. Text that is not valid JSON therefore fails here with a JsonException,
            // before any request is made.
            if(StringUtil.isNotEmpty(cursor._queryString)) {
                Object o = httpClient.getJsonFactory().fromJson(cursor._queryString);
                String q = httpClient.getJsonFactory().toJson(o);
                params.put("query",q);
            }
            if(cursor._params!=null && !cursor._params.isEmpty()) {
                params.put("params",cursor.getSession().toJson(cursor._params));
            }
            if(StringUtil.isNotEmpty(cursor._extractString)) {
                Object o = httpClient.getJsonFactory().fromJson(cursor._extractString);
                String e = httpClient.getJsonFactory().toJson(o);
                params.put("extract",e);
            }
            if(StringUtil.isNotEmpty(cursor._aggString)) {
                Object o = httpClient.getJsonFactory().fromJson(cursor._aggString);
                String e = httpClient.getJsonFactory().toJson(o);
                params.put("aggregator",e);
            }
        }
        return params;
    }
    
    /**
     * Sends the request built by makeRequestJsql and casts the reply to an array. A non-array
     * reply throws ClassCastException.
     */
    public JsonArray execJsql(JsqlCursorImpl cursor, boolean array, boolean metaData, int limit) throws JsonException {
        return (JsonArray)makeRequestJsql(cursor, array, metaData, limit).asJson();
    }

    /**
     * Builds the request without sending it, so callers can run it themselves. A cursor with no
     * database posts to the top-level "jsql" path.
     */
    public HttpClient.Request makeRequestJsql(JsqlCursorImpl cursor, boolean array, boolean metaData, int limit) throws JsonException {
        Map<String,Object> params = queryString();

        if(StringUtil.isNotEmpty(cursor.name)) {
            params.put("name",cursor.name);
        }
        if(array) {
            params.put("format","array");
        }
        if(metaData) {
            params.put("metadata", true);
        }
        if(limit>0) {
            params.put("limit",limit);
        }
        
        JsonObject json = (JsonObject)cursor.toJson(); 
        HttpClient.HttpContent content = new HttpClient.HttpContentJson(json);

        HttpClient.Request r = httpClient.post()
            .parts(cursor.database!=null ? new String[]{"databases",cursor.database,"jsql"} : new String[]{"jsql"})
            .params(params)
            .content(content)
        ;
        return r;
    }
    

    // ================================================================================
    // Attachment support
    // ================================================================================

    /**
     * Reads the attachment content and get the bytes out of it.
     * @param attachmentName the attachment name
     * @param os the stream receiving the data
     */
    public void readAttachment(String databaseName, String storeName, String unid, String attachmentName, OutputStream os) throws JsonException {
        try {
            Map<String,Object> params = queryString();
            // The stream is always closed, even when copying fails. An IOException is rethrown as
            // a JsonException that names the attachment.
            InputStream is = httpClient.getAsInputStream(new String[]{"databases",databaseName,"stores",storeName,"documents",unid,"attachments",attachmentName},params);
            try {
                StreamUtil.copyStream(is, os);
            } finally {
                StreamUtil.close(is);
            }
        } catch(IOException ex) {
            throw new JSONHttpDBException(ex, "Error while reading attachment {0}",attachmentName);
        }
    }

    /**
     * Returns a stream on the attachment content.
     * @param attachmentName the attachment name
     */
    public InputStream readAttachmentStream(String databaseName, String storeName, String unid, String attachmentName) throws JsonException {
        Map<String,Object> params = queryString();
        return httpClient.getAsInputStream(new String[]{"databases",databaseName,"stores",storeName,"documents",unid,"attachments",attachmentName},params);
    }


    // ================================================================================
    // Utility support
    // ================================================================================

    private String keyAsString(Object key) throws JsonException {
        return httpClient.getJsonFactory().toJson(key);
    }

}
