/*
 * Wraps one JSON object describing a cursor row and exposes its fixed properties, such as
 * position, ids, dates and hierarchy, as typed accessors. Typed field getters read from the row's
 * "json" payload instead of from the row itself. The row can load its full document through the
 * database named by its store id, and it can hand nested sub-query rows to a handler, each wrapped
 * in a new entry bound to the sub-query's cursor. Session, database and store are all delegated to
 * the owning cursor.
 */
package com.pelmerio.jsonstore.http;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.jsonstore.Cursor;
import com.pelmerio.jsonstore.UrlBuilder;
import com.pelmerio.jsonstore.callback.CursorEntry;
import com.pelmerio.jsonstore.callback.CursorHandler;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

public class CursorEntryImpl implements CursorEntry {

    CursorImpl    _cursor;
    JsonObject    _entry;

    @Override
    public SessionImpl getSession() throws JsonException {
        return _cursor.getSession();
    }

    @Override
    public DatabaseImpl getDatabase() throws JsonException {
        return _cursor.getDatabase();
    }

    @Override
    public StoreImpl getStore() throws JsonException {
        return _cursor.getStore();
    }

    @Override
    public CursorImpl getCursor() throws JsonException {
        return _cursor;
    }

    public int getPosition() throws JsonException {
        return _entry.getInt("position");
    }

    public Object getKey() throws JsonException {
        return _entry.get("key");
    }

    public Object getJson() throws JsonException {
        return _entry.get("json");
    }

    public double getFtRank() throws JsonException {
        return _entry.getDouble("ftRank");
    }

    public String getStoreId() throws JsonException {
        return _entry.getString("storeId");
    }

    public int getDocId() throws JsonException {
        return _entry.getInt("id");
    }

    public String getUnid() throws JsonException {
        String unid = _entry.getString("unid");
        if(unid==null) {
            // A missing unid is returned as an empty string, so callers never get null.
            unid = "";
        }
        return unid;
    }

    public Date getCreationDate() throws JsonException {
        long dt = _entry.getLong("cdate");
        // A stored time of zero or below, such as an absent value, is reported as null instead of
        // the 1970 epoch date. The two date accessors below follow the same rule.
        if(dt>0) {
            return new Date(dt);
        }
        return null;
    }

    public String getCreationUser() throws JsonException {
        return _entry.getString("cuser");
    }

    public Date getLastModificationDate() throws JsonException {
        long dt = _entry.getLong("mdate");
        if(dt>0) {
            return new Date(dt);
        }
        return null;
    }

    public String getLastModificationUser() throws JsonException {
        return _entry.getString("muser");
    }

    public Date getUpdateDate() throws JsonException {
        long dt = _entry.getLong("udate");
        if(dt>0) {
            return new Date(dt);
        }
        return null;
    }

    public String getParentUnid() throws JsonException {
        String parentUnid = _entry.getString("parentUnid");
        if(parentUnid==null) {
            parentUnid = "";
        }
        return parentUnid;
    }

    public int getHierarchicalLevel() throws JsonException {
        return _entry.getInt("hierarchicalLevel");
    }

    public boolean isCategory() throws JsonException {
        return _entry.getBoolean("category");
    }

    public int getCategoryCount() throws JsonException {
        return _entry.getInt("categoryCount");
    }

    public boolean isRead() throws JsonException {
        return _entry.getBoolean("read");
    }

    public boolean isReadOnly() throws JsonException {
        return _entry.getBoolean("readOnly");
    }

    public int getIndentLevel() throws JsonException {
        return _entry.getInt("indentLevel");
    }

    @Override
    public DocumentImpl loadDocument() throws JsonException {
        // Looks up the store named by the entry's store id and loads the document by numeric id
        // through that store's database.
        DocumentImpl doc = _cursor.getDatabase().getStore(getStoreId()).getDatabase().loadDocumentById(getDocId());
        if(doc!=null) {
            // After a successful load, the social data cached for this unid on the cursor's own
            // store is cleared.
            getStore().clearSocialDataCache(doc.getUnid());
        }
        return doc;
    }

    @Override
    public DocumentImpl loadDocument(int options) throws JsonException {
        DocumentImpl doc = _cursor.getDatabase().getStore(getStoreId()).getDatabase().loadDocumentById(getDocId(),options);
        if(doc!=null) {
            getStore().clearSocialDataCache(doc.getUnid());
        }
        return doc;
    }

    @Override
    public JsonObject createJsonEntry() throws JsonException {
        // Returns the held object itself rather than a copy, so changes made to it alter this
        // entry.
        return _entry;
    }

    public void writeEntryProperties(JsonWriter jw) throws JsonException {
        try {
            // The whole entry is written as a single JSON value, and write failures are rethrown
            // as JsonException.
            jw.outValue(createJsonEntry());
        } catch (IOException ex) {
            throw new JsonException(ex);
        }
    }

    public int findSubQueryEntries(String name, CursorHandler handler) throws JsonException {
        Cursor.SubQuery sq = getCursor().findSubQuery(name);
        // Returns 0 when the cursor defines no sub-query of that name, when the entry has no array
        // under that name, or when no handler is given.
        if(sq==null) {
            return 0;
        }

        JsonArray a = _entry.getArray(name);
        if(a==null || handler==null) {
            return 0;
        }
        int count = 0;
        for(int i=0; i<a.length(); i++) {
            JsonObject o = a.optJSONObject(i);
            // Each element is bound to the sub-query's own cursor, so that cursor's options decide
            // how the element is counted.
            CursorEntryImpl e = new CursorEntryImpl((CursorImpl)sq.getCursor(),o);
            handler.handle(e);
            // When RANGE_ROOT is set, only the first level entries are counted
            if((e.getCursor()._options & Cursor.RANGE_ROOT)==0) {
                count++;
            } else {
                if(e.getHierarchicalLevel()==0) {
                    count++;
                }
            }
        }
        return count;
    }

    public Object get(String fieldName) throws JsonException {
        Object _json = getJson();
        // Field access requires the payload to be a Map; an absent field yields null, while any
        // other payload type throws.
        if(_json instanceof Map<?, ?>) {
            Map<?,?>jo = (Map<?,?>)_json;
            return jo.get(fieldName);
        }
        throw new JSONHttpDBException(null,"The JSON data is not an object");
    }

    public String getString(String fieldName) throws JsonException {
        Object v=get(fieldName);
        if(v instanceof String) {
            String s = (String)v;
            return s;
        }
        return null;
    }

    public int getInt(String fieldName) throws JsonException {
        Object v=get(fieldName);
        // Any Number goes through double and is truncated toward zero, so 2.9 gives 2 and -2.9
        // gives -2. Non-numbers and absent fields give 0.
        if(v instanceof Number) {
            double d = ((Number)v).doubleValue();
            return (int)d;
        }
        return 0;
    }
        
    public long getLong(String fieldName) throws JsonException {
        Object v=get(fieldName);
        if(v instanceof Number) {
            double d = ((Number)v).doubleValue();
            return (long)d;
        }
        return 0;
    }

    public double getDouble(String fieldName) throws JsonException {
        Object v=get(fieldName);
        if(v instanceof Number) {
            double d = ((Number)v).doubleValue();
            return d;
        }
        return 0;
    }

    public boolean getBoolean(String fieldName) throws JsonException {
        Object v=get(fieldName);
        // Only real Boolean values count; a string "true" gives false.
        if(v instanceof Boolean) {
            return (Boolean)v;
        }
        return false;
    }
    
    public Date getDate(String fieldName) throws JsonException {
        Object v=get(fieldName);
        // Only string values are parsed as dates, and a parse failure is rethrown as a
        // JSONHttpDBException. Other types and absent fields give null.
        if(v instanceof String) {
            String s = (String)v;
            try{
                Date dt = JsonUtil.stringToDate(s);
                return dt;
            }catch(ParseException ex) {throw new JSONHttpDBException(ex);}
        }
        return null;
    }

    public String getDocumentUrl() throws JsonException {
        UrlBuilder b = getSession().getUrlBuilder();
        // Returns null when the session has no URL builder; the URL uses the unid, which is empty
        // when missing.
        return b!=null ? b.getDocumentUrl(getDatabase().getId(), getStore().getId(), getUnid(),getDatabase().getInstance().getId()) : null;
    }

    public String getAttachmentUrl(String name) throws JsonException {
        UrlBuilder b = getSession().getUrlBuilder();
        return b!=null ? b.getAttachmentUrl(getDatabase().getId(), getStore().getId(), getUnid(), name,getDatabase().getInstance().getId()) : null;
    }

    CursorEntryImpl(CursorImpl cursor, JsonObject entry) throws JsonException {
        _cursor = cursor;
        _entry = entry;
    }

    @Override
    public String toString() {
        try {
            Object v = getJson();
            // A missing payload yields null, and a failure while reading it returns the
            // exception's text rather than throwing.
            if(v==null) {
                return null;
            }
            return v.toString();
        } catch(JsonException ex) {
            return ex.toString();
        }
    }
}
