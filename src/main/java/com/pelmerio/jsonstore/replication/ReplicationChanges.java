/*
 * Holds the counts of changes pushed and pulled by one run, with a timestamp and a cancelled flag,
 * and can render them as text or as a JSON object.
 */
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;

/**
 * Class containing information on the result of a replication.
 */
public class ReplicationChanges {
	private long timestamp;
	private int pushed;
	private int pulled;
	private boolean cancelled;
	
	/**
	 * Leaves the timestamp at 0; ReplicationInformation copies that timestamp into its last run,
	 * and a last run at 0 counts as disabled.
	 */
	public ReplicationChanges() {
		
	}
	/**
	 * Stamps the current time, so the counts are dated when the result is built.
	 */
	public ReplicationChanges(int pushed, int pulled) {
		this.timestamp = System.currentTimeMillis();
		this.pushed = pushed;
		this.pulled = pulled;
	}
	
	
	@Override
	public String toString() {
		return StringUtil.format("Data Synchronized, pushed {0} changes, pulled {1} changes", pushed, pulled);
	}

	
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean hasChanges() {
		// Example: pushed 0 and pulled 3 give true; both 0 give false whether or not the run was
		// cancelled.
		return (pushed>0 || pulled>0);
	}
	
	public int getPushed() {
		return pushed;
	}
	public void setPushed(int pushed) {
		this.pushed = pushed;
	}
	public int getPulled() {
		return pulled;
	}
	public void setPulled(int pulled) {
		this.pulled = pulled;
	}

	
	/**
	 * Includes the cancelled flag, which toString leaves out.
	 */
	public JsonObject toJson() {
		return JsonObject.of(
				"timestamp",timestamp,
				"pushed",pushed,
				"pulled",pulled,
				"cancelled",cancelled
		);
	}
}
