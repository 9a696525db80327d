// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.sysinfo.impl;

import java.util.Iterator;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.sysinfo.InfoEntry;

/**
 * Base of the info entries: enabled, no value, no sub entry, nothing saved.
 */
public abstract class InfoEntryImpl implements InfoEntry {

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public String getValue() {
		return null;
	}

	@Override
	public Iterator<String> getValues() {
		return null;
	}

	@Override
	public Iterator<InfoEntry> entries() {
		return null;
	}

	@Override
	public void fromJson(JsonObject o) {
	}

	@Override
	public JsonObject toJson() {
		return null;
	}

	/** Stores the entry; the entries live in memory only here, so there is nothing to write. */
	public void save() {
	}
}
