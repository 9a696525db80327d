package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.query.nodes.FieldNode;
import com.pelmerio.commons.util.Messages;
import com.pelmerio.jsonstore.query.nodes.QueryFieldNodeFactory;

/**
 * The FT search settings define which fields are FT indexed, and the update behavior.
 */
public class _FtSearch extends _Base {

    /**
     * null means no FT fields; asJson then leaves out "fields", whereas an empty array is written
     * as [].
     */
    private FieldNode[] fields;			// What fields should be included in the FT index
    private boolean lazyUpdate;			// Lazy update flag

    // ======================================================================
    // Tree node
    // ======================================================================

    @Override
    public void _init() throws JsonException {
        super._init();
    }

    @Override
    public void _validate(Messages msg) {
        super._validate(msg);
    }

    // ======================================================================
    // FT search configuration
    // ======================================================================

    /**
     * Get the FieldNode array.
     * @return the FieldNode array, or null when no FT fields are defined
     */
	public FieldNode[] getFields() {
		return fields;
	}
	public void setFields(FieldNode[] fields) {
		this.fields = fields;
	}
	/**
	 * Replaces any existing fields. Each path is parsed now, so a bad path throws before any
	 * change is returned.
	 */
	public _FtSearch setFields(String... paths) throws JsonException {
		fields = new FieldNode[paths.length];
		for(int i=0; i<paths.length; i++) {
			fields[i] = QueryFieldNodeFactory.instance.createFieldNode(paths[i]);
		}
		return this;
	}

	//
    // Db update definition
    //

    /**
     * @return the lazy update flag
     */
	public boolean isLazyUpdate() {
		return lazyUpdate;
	}
	public void setLazyUpdate(boolean lazyUpdate) {
		this.lazyUpdate = lazyUpdate;

	}

	/**
	 * Returns true, meaning recalculate, when there is no previous setting or when either side
	 * fails to serialize.
	 */
	public boolean shouldRecalculateDocuments(_FtSearch oldFtSearch) {
		try {
			// Old/new 
			if (oldFtSearch == null) {
				return true;
			}
			
			// Json comparison
			JsonObject o = this.asJson();
			JsonObject oo = oldFtSearch.asJson();
			// Comparing the JSON forms catches any change to fields or lazyUpdate, including a
			// reordering of the fields.
			return !o.equals(oo);
			
		} catch(JsonException e) {
			return true;
		}
	}

	
    // ======================================================================
    // JSON access
    // ======================================================================

    public _FtSearch fromJson(JsonObject object) throws JsonException {
    	JsonArray jFields = (JsonArray)object.get("fields");
    	// Without a "fields" array the existing fields are kept.
    	if(jFields!=null) {
        	int count = jFields.length();
        	fields = new FieldNode[count];
        	for(int i=0; i<count; i++) {
            	fields[i] = QueryFieldNodeFactory.instance.createFieldNode(jFields.getString(i));
        	}
    	}
    	lazyUpdate = object.getBoolean("lazyUpdate");
        return this;
    }

    public JsonObject asJson() throws JsonException {
    	JsonObject jFtSearch = new JsonObject();
        // Serialize fields
        if(this.fields!=null) {
        	JsonArray a = new JsonArray();
        	for(FieldNode f: fields) {
        		// fromJson rebuilds nodes from these strings, so toString must return a path that
        		// createFieldNode can parse.
        		a.put(f.toString());
        	}
        	jFtSearch.put("fields", a);
        }
        jFtSearch.put("lazyUpdate", isLazyUpdate());
        return jFtSearch;
    }
    
}
