/*
 * Carries the settings for one replication run: a progress reporter, the profile whose hash serves
 * as the profile name, a start and end date, and a commit threshold that defaults to 100. A
 * profile is always present after construction.
 */
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.tasks.TaskProgress;

/**
 * Class containing settings for the replication process.
 */
public class ReplicationOptions {

	public static final int DEFAULT_COMMITTHRESHOLD = 100;
	
	private TaskProgress progress;
	private ReplicationProfile profile;
	private long startDate;
	private long endDate;
	private int commitThreshold;
	
	public ReplicationOptions() {
		this(null);
	}
	public ReplicationOptions(ReplicationProfile profile) {
		// A null profile is replaced by a new default one, so getProfileName works after
		// construction. setProfile(null) can still clear it, after which isEnabled returns false
		// and getProfileName throws.
		this.profile = (profile!=null)?profile:new ReplicationProfile();
		this.commitThreshold = DEFAULT_COMMITTHRESHOLD;
	}
	
	public String getProfileName() {
		// The profile name is the profile's hash, so two profiles with equal hashes share a name.
		return profile.getHash();
	}
	
	public TaskProgress getReplicationProgress() {
		return progress;
	}
	public void setReplicationProgress(TaskProgress progress) {
		this.progress = progress;
	}
	
	public ReplicationProfile getProfile() {
		return profile;
	}
	public void setProfile(ReplicationProfile profile) {
		this.profile = profile;
	}
	
	public boolean isEnabled() {
		return (profile!=null && !profile.isDisabled());
	}
	
	public long getStartDate() {
		return startDate;
	}
	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}
	
	public long getEndDate() {
		return endDate;
	}
	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public int getCommitThreshold() {
		return commitThreshold;
	}
	public void setCommitThreshold(int commitThreshold) {
		this.commitThreshold = commitThreshold;
	}
}
