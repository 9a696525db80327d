package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;

/**
 * Describe replication results.
 * 
 */
public class ReplicationResult {
	
	private long	replicationDate;
	
	private int		estimated;
	private int		processed;
	private int		noop;
	private int		created;
	private int		updated;
	private int		deleted;
	private int		unreachable;
	private int		conflicts;
	
	private int		processedUser;
	private int		noopUser;
	private int		updatedUser;
	
	private long	startTime;
	private long	endTime;
	
	private boolean	cancelled;

	
	public ReplicationResult() {
	}
	
	@Override
	public String toString() {
		// Time is shown in seconds, e.g. a replication time of 2500 ms prints as 2.5secs.
		return StringUtil.format("{0} entries processed. DOC: {1} estimated, {2} processed, {3} creations, {4} updates, {5} deleted, {6} unreachable, {7} conflicts, USER: {8} processed, {9} updates, {10}secs",
				getAllProcessedCount(),
				getEstimated(),
				getProcessed(),
				getCreated(),
				getUpdated(),
				getDeleted(),
				getUnreachable(),
				getConflicts(),
				getUserProcessed(),
				getUserUpdated(),
				getReplicationTime()/1000.0
		);
	}
	
	/**
	 * Total number of processed entries.
	 */
	public int getAllProcessedCount() {
		// Sums document and user processed counts; noop entries are included because they are
		// processed too.
		return processed+processedUser;
	}
	
	/**
	 * Total number of entries that changed.
	 */
	public int getChangeCount() {
		// Created, updated and deleted document entries plus updated user entries; noop, conflicts
		// and unreachable are not counted.
		return created+updated+deleted+updatedUser;
	}
	
	//........................................................................
	// Date
	//........................................................................

	/**
	 * replicationDate contains the date of the replication run.
	 */
	public long getReplicationDate() {
		return replicationDate;
	}
	public void setReplicationDate(long replicationDate) {
		this.replicationDate = replicationDate;
	}

	//........................................................................
	// Doc Entries
	//........................................................................

	/**
	 * estimated is the total number of entries that need to be replicated.
	 */
	public int getEstimated() {
		return estimated;
	}
	public void setEstimated(int estimated) {
		this.estimated = estimated;
	}

	/**
	 * processed is the total number of entries processed. 
	 */
	public int getProcessed() {
		return processed;
	}
	public void setProcessed(int processed) {
		this.processed = processed;
	}

	/**
	 * noop is the total number of processed entries without changes. 
	 */
	public int getNoop() {
		return noop;
	}
	public void setNoop(int noop) {
		this.noop = noop;
	}

	/**
	 * created is the total number of created entries. 
	 */
	public int getCreated() {
		return created;
	}
	public void setCreated(int created) {
		this.created = created;
	}

	/**
	 * updated is the total number of updated entries. 
	 */
	public int getUpdated() {
		return updated;
	}
	public void setUpdated(int updated) {
		this.updated = updated;
	}

	/**
	 * deleted is the total number of deleted entries. 
	 */
	public int getDeleted() {
		return deleted;
	}
	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	/**
	 * unreachable is the total number of entries that couldn't be reached
	 * during the replication process. 
	 */
	public int getUnreachable() {
		return unreachable;
	}
	public void setUnreachable(int unreachable) {
		this.unreachable = unreachable;
	}
	
	/**
	 * conflicts is the total number of conflicts during the replication process. 
	 */
	public int getConflicts() {
		return conflicts;
	}
	public void setConflicts(int conflicts) {
		this.conflicts = conflicts;
	}
	
	
	//........................................................................
	// Users
	//........................................................................
	
	public int getUserProcessed() {
		return processedUser;
	}
	public void setUserProcessed(int processedUser) {
		this.processedUser = processedUser;
	}
	
	public int getUserNoop() {
		return noopUser;
	}
	public void setUserNoop(int noop) {
		this.noopUser = noop;
	}
	
	public int getUserUpdated() {
		return updatedUser;
	}
	public void setUserUpdated(int updatedUser) {
		this.updatedUser = updatedUser;
	}

	//........................................................................
	// Time
	//........................................................................
	
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * Only meaningful once both times are set; with endTime still 0 the result is negative.
	 */
	public long getReplicationTime() {
		return getEndTime()-getStartTime();
	}

	//........................................................................
	// Cancelled
	//........................................................................
	
	public boolean isCancelled() {
		return cancelled;
	}
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	
	/**
	 * Every field is written, including zeros, unlike the ReplicationProfile serialization.
	 */
	public JsonObject toJson() {
		return JsonObject.of(
			"replicationDate", replicationDate,
			"estimated", estimated,
			"processed", processed,
			"noop", noop,
			"created", created,
			"updated", updated,
			"deleted", deleted,
			"unreachable", unreachable,
			"conflicts", conflicts,
			
			"processedUser", processedUser,
			"noopUser", noopUser,
			"updatedUser",updatedUser,
			
			"startTime", startTime,
			"endTime", endTime,
			"cancelled", cancelled
		);
	}
}
