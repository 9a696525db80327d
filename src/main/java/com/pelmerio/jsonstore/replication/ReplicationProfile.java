/*
 * Holds the settings of one replication run in mutable fields, converts them to and from JSON, and
 * derives an identifying hash. getHash returns an explicitly given hash, or else builds a tagged
 * string from the selection settings (start time, interval, store lists, ids, formula, options)
 * and passes it to StringUtil.md5Hex. The disable flags, maxEntries and purgeOldDocuments do not
 * take part in the hash. The static toJson writes only non-default values, and fromJson reads
 * every key back into a new profile.
 */
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;

/**
 * Replication profiles describe the settings of a replication run.
 */
public class ReplicationProfile {
	
	/**
	 * A flag value for the options field, which is stored, serialized and hashed here only as a
	 * plain int.
	 */
	public static final int OPTION_MASTERSYNC = 1;
	
	/**
	 * When null or empty, getHash computes a hash from the settings instead of using this field.
	 */
	private String		hash;
	private boolean		disabled;
	private boolean		disableDeletions;
	private boolean		disableSocial;
	/**
	 * Only positive values reach the JSON and the computed hash; zero or negative start times are
	 * left out of both.
	 */
	private long		startTime;
	private long		startInterval;
	private boolean		purgeOldDocuments;
	/**
	 * Written to JSON only when greater than zero.
	 */
	private int			maxEntries;
	/**
	 * The three arrays may be null; an empty array is treated like null both in toJson and in the
	 * hash.
	 */
	private String[]	selectStores;
	private String[]	excludedStores;
	private String[]	selectIds;
	private String		selectFormula;
	/**
	 * Written to JSON and to the hash only when non-zero, so negative values are kept.
	 */
	private int			options;
	
	public ReplicationProfile() {
	}
	/**
	 * A hash given here takes precedence over the computed one for as long as it is non-empty.
	 */
	public ReplicationProfile(String hash) {
		this.hash = hash;
	}
	
	// Unless set explicitly, the hash is built from the selection settings
	public String getHash() {
		// An explicit hash is returned as is, even if the selection settings are changed
		// afterwards.
		if(StringUtil.isNotEmpty(hash)) {
			return hash;
		}
		// Each part starts with its own tag, so startTime 5 and selectStores {"a","b"} give
		// "|15|Aa;b". A profile with all defaults gives an empty string before hashing.
		StringBuilder b = new StringBuilder(128);
		addLong(b, "|1", startTime);
		addLong(b, "|2", startInterval);
		addArray(b, "|A", selectStores);
		addArray(b, "|B", excludedStores);
		addArray(b, "|C", selectIds);
		addString(b, "|D", selectFormula);
		addInt(b, "|E", options);
		return StringUtil.md5Hex(b.toString());
	}
	/**
	 * Null and empty strings add nothing, so both hash the same as an unset formula.
	 */
	private void addString(StringBuilder b, String pre, String s) {
		if(StringUtil.isNotEmpty(s)) {
			b.append(pre);
			b.append(s);
		}
	}
	/**
	 * Appends only the tag, and only when the flag is true.
	 */
	private void addBoolean(StringBuilder b, String pre, boolean v) {
		if(v) {
			b.append(pre);
		}
	}
	/**
	 * Only zero is skipped; negative values are appended with their sign.
	 */
	private void addInt(StringBuilder b, String pre, int i) {
		if(i!=0) {
			b.append(pre);
			b.append(i);
		}
	}
	/**
	 * Zero and negative values are both skipped, so they produce the same hash.
	 */
	private void addLong(StringBuilder b, String pre, long l) {
		if(l>0) {
			b.append(pre);
			b.append(l);
		}
	}
	/**
	 * Elements are joined with ';' and appended with no escaping; a null element appends the text
	 * "null" through StringBuilder.
	 */
	private void addArray(StringBuilder b, String pre, String[] s) {
		if(s!=null && s.length>0) {
			b.append(pre);
			for(int i=0; i<s.length; i++) {
				if(i>0) {
					b.append(';');
				}
				b.append(s[i]);
			}
		}
	}
	
	//........................................................................
	// Disabled
	//........................................................................
	
	public boolean isDisabled() {
		return disabled;
	}
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	//........................................................................
	// Disable Deletions
	//........................................................................
	
	public boolean isDisableDeletions() {
		return disableDeletions;
	}
	public void setDisableDeletions(boolean disableDeletions) {
		this.disableDeletions = disableDeletions;
	}

	//........................................................................
	// Disable Social
	//........................................................................
	
	public boolean isDisableSocial() {
		return disableSocial;
	}
	public void setDisableSocial(boolean disableSocial) {
		this.disableSocial = disableSocial;
	}
	
	//........................................................................
	// Max Entries
	//........................................................................
	
	public int getMaxEntries() {
		return maxEntries;
	}
	public void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
	}
	
	//........................................................................
	// Start Time
	//........................................................................
	
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStartInterval() {
		return startInterval;
	}
	public void setStartInterval(long startInterval) {
		this.startInterval = startInterval;
	}

	//........................................................................
	// Purge Old Documents
	//........................................................................
	
	public boolean isPurgeOldDocuments() {
		return purgeOldDocuments;
	}
	public void setPurgeOldDocuments(boolean purgeOldDocuments) {
		this.purgeOldDocuments = purgeOldDocuments;
	}
	
	//........................................................................
	// Selected Stores
	//........................................................................
	
	public String[] getSelectStores() {
		return selectStores;
	}
	public void setSelectStores(String[] selectStores) {
		this.selectStores = selectStores;
	}
	
	//........................................................................
	// Excluded Stores
	//........................................................................
	
	public String[] getExcludedStores() {
		return excludedStores;
	}
	public void setExcludedStores(String[] excludedStores) {
		this.excludedStores = excludedStores;
	}

	//........................................................................
	// Ids
	//........................................................................
	
	public String[] getSelectIds() {
		return selectIds;
	}
	public void setSelectIds(String[] selectIds) {
		this.selectIds = selectIds;
	}

	//........................................................................
	// Formula
	//........................................................................
	
	public String getSelectFormula() {
		return selectFormula;
	}
	public void setSelectFormula(String selectFormula) {
		this.selectFormula = selectFormula;
	}
	
	//........................................................................
	// Options
	//........................................................................
	
	public int getOptions() {
		return options;
	}
	public void setOptions(int options) {
		this.options = options;
	}

	/**
	 * Parse a profile description from a JSON string.
	 */
	public static ReplicationProfile fromJson(String json) throws JsonException {
		// Null or empty input returns null rather than a default profile.
		if(StringUtil.isNotEmpty(json)) {
			ReplicationProfile profile = new ReplicationProfile();
			try {
				// If the top-level JSON is not an object, the cast throws, and the catch below
				// wraps that error.
				JsonObject o = (JsonObject)JsonJavaFactory.instance.fromJson(json);
				profile.setDisabled(o.getBoolean("disabled"));
				profile.setDisableDeletions(o.getBoolean("disableDeletions"));
				profile.setDisableSocial(o.getBoolean("disableSocial"));
				profile.setMaxEntries(o.getInt("maxEntries"));
				profile.setStartTime(o.getLong("startTime"));
				profile.setStartInterval(o.getLong("startInterval"));
				profile.setPurgeOldDocuments(o.getBoolean("purgeOldDocuments"));
				JsonArray sta = o.getArray("selectStores");
				// An absent or empty array leaves the field null, the same state toJson skips when
				// writing.
				if(sta!=null && sta.length()>0) {
					profile.setSelectStores(sta.toStringArray());
				}
				JsonArray exsta = o.getArray("excludedStores");
				if(exsta!=null && exsta.length()>0) {
					profile.setExcludedStores(exsta.toStringArray());
				}
				JsonArray isa = o.getArray("selectIds");
				if(isa!=null && isa.length()>0) {
					profile.setSelectIds(isa.toStringArray());
				}
				profile.setSelectFormula(o.getString("selectFormula"));
				profile.setOptions(o.getInt("options"));
				return profile;
			} catch(Exception ex) {
				// Any failure, including a parse error or a failed cast, is rethrown as a
				// JsonException that includes the input text.
				throw new JsonException(ex,"Invalid Profile JSON content: {0}",json);
			}
		}
		return null;
	}
	
	/**
	 * Save a profile into a JSON String.
	 */
	public static String toJson(ReplicationProfile profile) throws JsonException {
		// A null profile gives a null string instead of JSON.
		if(profile!=null) {
			JsonObject o = new JsonObject();
			// Default values are left out, so a profile with every setting at its default
			// serializes to an empty object.
			if(profile.isDisabled()) {
				o.put("disabled", true);
			}
			if(profile.isDisableDeletions()) {
				o.put("disableDeletions", true);
			}
			if(profile.isDisableSocial()) {
				o.put("disableSocial", true);
			}
			if(profile.getMaxEntries()>0) {
				o.put("maxEntries",profile.getMaxEntries());
			}
			if(profile.getStartTime()>0) {
				o.put("startTime", profile.getStartTime());
			}
			if(profile.getStartInterval()>0) {
				o.put("startInterval", profile.getStartInterval());
			}
			if(profile.isPurgeOldDocuments()) {
				o.put("purgeOldDocuments", profile.isPurgeOldDocuments());
			}
			String[] sts = profile.getSelectStores();
			if(sts!=null && sts.length>0) {
				o.put("selectStores", new JsonArray(sts));
			}
			String[] exsts = profile.getExcludedStores();
			if(exsts!=null && exsts.length>0) {
				o.put("excludedStores", new JsonArray(exsts));
			}
			String[] ids = profile.getSelectIds();
			if(ids!=null && ids.length>0) {
				o.put("selectIds", new JsonArray(ids));
			}
			if(StringUtil.isNotEmpty(profile.getSelectFormula())) {
				o.put("selectFormula", profile.getSelectFormula());
			}
			// Unlike maxEntries and the times, options is written for any non-zero value, negative
			// ones included.
			if(profile.getOptions()!=0) {
				o.put("options", profile.getOptions());
			}
			
			return JsonJavaFactory.instance.toJson(o, true);
		}
		return null;
	}
}
