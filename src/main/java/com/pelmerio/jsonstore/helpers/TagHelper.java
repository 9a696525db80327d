/*
 * Manages a document's tags, kept in the top-level _tags property as a single string or an array
 * of strings, by passing that fixed name with no subfield to the shared routines. Adding skips
 * tags that are already present, setTags replaces the whole list, and getTagCount returns 0 when
 * there are no tags.
 */
package com.pelmerio.jsonstore.helpers;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Document;

public class TagHelper extends SystemFieldHelper {
	public TagHelper(Document jsonDocument) throws JsonException {
		super(jsonDocument);
	}

	public Object getTagCount() throws JsonException {
		return getValueCount("_tags",null);
	}
	public boolean hasTag(String tagName) throws JsonException {
		return hasValue("_tags",null,tagName);
	}	
	public void addTag(String tagName) throws JsonException {
		addUniqueValue("_tags",null,tagName);
	}	
	public void removeTag(String tagName) throws JsonException {
		removeValue("_tags",null,tagName);
	}	
	public void removeAllTags() throws JsonException {
		removeField("_tags",null);
	}	
	public void setTags(String[] tags) throws JsonException {
		setValues("_tags",null,tags);
	}
	public Object getTags() throws JsonException {
		return getValue("_tags",null);
	}
	public String[] getTagsAsArray() throws JsonException {
		return getValueAsArray("_tags",null);
	}
}
