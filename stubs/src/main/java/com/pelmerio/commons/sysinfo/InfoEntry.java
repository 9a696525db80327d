// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.sysinfo;

import java.util.Iterator;

import com.pelmerio.commons.json.JsonObject;

/**
 * An entry of the system information: a title with a value, a list of values or sub
 * entries; it can be saved to JSON and read back.
 */
public interface InfoEntry {

	boolean isEnabled();

	String getTitle();

	/** The single value, or null. */
	String getValue();

	/** The list of values, or null. */
	Iterator<String> getValues();

	/** The sub entries, or null. */
	Iterator<InfoEntry> entries();

	void fromJson(JsonObject o);

	JsonObject toJson();
}
