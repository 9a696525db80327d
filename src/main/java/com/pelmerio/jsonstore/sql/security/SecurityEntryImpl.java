/*
 * Derives two maps from a JSON document's access fields and the database's document-security bit
 * flags, each mapping a lower-cased entry name to 0 or 1: sec from _writers and _readers, sed from
 * _ereaders and _ewriters. The constructor fills both maps once, and getSecFlag and getSedFlag
 * reduce them to a 0 or 1 flag. The static isReadOnly checks a User against the same fields and
 * decides whether that user may only read the document. A field may hold a string, an array of
 * strings, or an object whose members are searched recursively.
 */
package com.pelmerio.jsonstore.sql.security;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Base;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.meta._Database;

import java.util.HashMap;
import java.util.Map;

public class SecurityEntryImpl {
    /**
     * Boxed values passed to addFields; createSecurityEntries stores 0 for writer entries and 1
     * for reader-only entries.
     */
    private static Integer ZERO = 0;
    private static Integer ONE = 1;

    private _Database dbDef;
    private Map<String,Integer> sec;
    private Map<String,Integer> sed;
    /**
     * True when the _readers field added at least one entry to sec that was not already present as
     * a writer.
     */
    private boolean hasReaderForSec;
    
    public SecurityEntryImpl(_Database dbDef, Object jsonDocument) {
        this.dbDef = dbDef;
        createSecurityEntries(jsonDocument);
    }
    
    public _Database getDatabaseDef() {
        return dbDef;
    }
    public int getDocumentSecurity() {
        return dbDef.getDocumentSecurity();
    }
    public boolean hasSecurity() {
        if((getDocumentSecurity() & Base.DOCSEC_SECURITY) != 0) {
            return true;
        }
        return false;
    }
    public boolean isNotesLike() {
        if((getDocumentSecurity() & Base.DOCSEC_NOTESLIKE) != 0) {
            return true;
        }
        return false;
    }

    public Map<String,Integer> getSec() {
        return sec;
    }
    /**
     * Returns 0 when sec is empty or holds a "*" entry, and under notes-like security also when no
     * reader entry was added; otherwise it returns 1. For example, notes-like with _writers ["a"]
     * and no _readers gives sec={a:0} and hasReaderForSec false, so the result is 0.
     */
    public short getSecFlag() {
        if(!sec.isEmpty()) {
            for(Map.Entry<String,Integer> e : sec.entrySet()) {
                String k = e.getKey();
                if(k.equals("*")) {
                    return 0;
                }
            }
            
            if(isNotesLike() && !hasReaderForSec) {
                return 0;
            }
            return 1;
        }
        return 0;
    }

    public Map<String,Integer> getSed() {
        return sed;
    }
    /**
     * Returns 1 whenever any exclusion entry was recorded, whatever its value.
     */
    public short getSedFlag() {
        if(!sed.isEmpty()) {
            return 1;
        }
        return 0;
    }
    
    private void createSecurityEntries(Object jsonDocument) {
        // Both maps are created before any check, so the getters return empty maps, never null,
        // when the document is not an object or no bits are set.
        sec = new HashMap<String,Integer>();
        sed = new HashMap<String,Integer>();

        if(!(jsonDocument instanceof JsonObject)) {
            return;
        }
        JsonObject json = (JsonObject)jsonDocument;

        // When the include bit is off, sec stays empty.
        if((getDocumentSecurity() & Base.DOCSEC_INCLUDE) != 0) {
            // Under notes-like security, readers get write access when there are no writers
            if(isNotesLike()) {
                // Writers go in first, so a name listed both as writer and as reader keeps 0,
                // because a put with 1 only happens for names not yet present.
                int w = addFields(json, "_writers", sec, ZERO);
                // w counts entries actually added, so a _writers field holding only non-string
                // items also counts as having no writers.
                if(w==0) {
                    int c = addFields(json, "_readers", sec, ZERO);
                    hasReaderForSec = c > 0;
                } else {
                    int c = addFields(json, "_readers", sec, ONE);
                    hasReaderForSec = c > 0;
                }
            } else {
                // Otherwise, readers only get read access
                addFields(json, "_writers", sec, ZERO);
                int c = addFields(json, "_readers", sec, ONE);
                hasReaderForSec = c > 0;
            }
        } else {
            hasReaderForSec = false;
        }
        // A name in both exclusion fields ends with 0, because addFields lets 0 replace an
        // existing 1.
        if((getDocumentSecurity() & Base.DOCSEC_EXCLUDE) != 0) {
            addFields(json, "_ereaders", sed, ONE);
            addFields(json, "_ewriters", sed, ZERO);
        }
    }
    
    /**
     * Returns how many puts it made. A put happens for a new name, or when val is 0 and the stored
     * value is 1, so 0 wins over 1 in either order. Names are lower-cased, so "Alice" and "alice"
     * share one key. Non-string array items, nulls and numbers add nothing.
     */
    private int addFields(JsonObject json, String fieldName, Map<String,Integer> map, Integer val) {
        int r=0;
        Object v = json.get(fieldName);
        if(v instanceof JsonArray) {
            JsonArray array = (JsonArray)v;
            int l = array.length();
            for(int i=0; i<l; i++) {
                Object o = array.get(i);
                if(o instanceof String) {
                    String dn = StringUtil.toString(o).toLowerCase();
                    Integer iv = map.get(dn);
                    if(iv==null || (val.intValue()==0 && iv.intValue()==1)) {
                        map.put(dn,val);
                        r++;
                    }
                }
            }
        } else if(v instanceof String) {
            String dn = StringUtil.toString(v).toLowerCase();
            Integer iv = map.get(dn);
            if(iv==null || (val.intValue()==0 && iv.intValue()==1)) {
                map.put(dn,val);
                r++;
            }
        } else if(v instanceof JsonObject) {
            JsonObject o = (JsonObject)v;
            for(String key : o.keySet()) {
                // Each member of an object value is read as a field of its own, and the counts add
                // up across members.
                r += addFields(o, key, map, val);
            }
        }
        return r;
    }

    /**
     * Returns false for non-object documents. The checks run in order: a match in _ewriters under
     * the exclude bit gives true, a cleared include bit gives false, a present _writers field
     * makes the user read-only exactly when the user does not match it, and only after that are
     * the readers checked. A JsonException raised during the checks is logged and the result is
     * false.
     */
    public static boolean isReadOnly(_Database dbDef, Object json, User user) throws JsonException {
        if(!(json instanceof JsonObject)) {
            return false;
        }
        JsonObject jsonDocument = (JsonObject)json;
        
        int docSecurity = dbDef.getDocumentSecurity();
        boolean isNotesLike = (docSecurity & Base.DOCSEC_NOTESLIKE)!=0;

        try {
            // A user listed in the ewriters is read-only
            if((docSecurity & Base.DOCSEC_EXCLUDE)!=0) {
                Boolean w = isInField(jsonDocument, "_ewriters",user);
                if(w!=null && w) {
                    return true;
                }
            }
        
            // Without writer security, nobody is read-only
            if((docSecurity & Base.DOCSEC_INCLUDE) == 0) {
                return false;
            }
    
            // isInField returns null only when the field is absent or of another type, so an empty
            // _writers array yields false here and makes every user read-only.
            Boolean w = isInField(jsonDocument, "_writers",user);
            if(w!=null) {
                return !w;
            }
    
            // Here, there are no writers. Under notes like, check the readers
            // Outside of notes like, readers only get read access
            if(isNotesLike) {
                Boolean r = isInField(jsonDocument, "_readers",user);
                if(r!=null) {
                    return !r;
                }
                return false;
            } else {
                // A null user matches any entry, so outside notes-like security any _readers
                // entry, with no _writers field, makes every user read-only; an empty _readers
                // array does not.
                Boolean r = isInField(jsonDocument, "_readers",null);
                if(r==null || !r) {
                    return false;
                }
                return true;
            }
        } catch(JsonException ex) {
            Platform.log(ex);
        }
        return false;
    }
    /**
     * Three-valued: true on a match, false when the field is present but nothing matches, and null
     * when it is absent or of another type. "*" matches any user and a null user matches any
     * entry. For object values the result is true if any member matches, false if at least one
     * member gave false, and null if all members gave null.
     */
    private static Boolean isInField(JsonObject json, String fieldName, User user) throws JsonException {
        try {
        	Object v = json.get(fieldName);
        	if(v instanceof JsonArray) {
        	    JsonArray array = (JsonArray)v;
        	    int l = array.length();
        	    for(int i=0; i<l; i++) {
        	        String dn = array.getAsString(i);
        	        if(dn.equals("*")) {
        	            return true;
        	        }
        	        if(user==null || user.hasACLEntry(dn)) {
        	            return true;
        	        }
        	    }
        	    return false;
        	} else if(v instanceof String) {
        	    String dn = (String)v;
        	    if(dn.equals("*")) {
        	        return true;
        	    }
        	    if(user==null || user.hasACLEntry(dn)) {
        	        return true;
        	    }
        	    return false;
        	} else if(v instanceof JsonObject) {
        	    JsonObject o = (JsonObject)v;
        	    Boolean r = null;
        	    for(String key : o.keySet()) {
        	        Boolean b = isInField(o,key,user);
        	        if(b!=null) {
        	            if(b) {
        	                return true;
        	            }
        	            r = b;
        	        }
        	    }
        	    return r;
        	} else {
         	    return null;
        	}
        } catch(UserException ex) {
            // A UserException from hasACLEntry is rethrown wrapped in a JsonDBException.
            throw new JsonDBException(ex);
        }
    }
    
}
