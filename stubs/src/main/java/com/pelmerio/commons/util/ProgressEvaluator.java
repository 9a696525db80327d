// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

/**
 * Evaluates the progress of a task from its start time, its estimated count of entries
 * and the count processed so far. Times are in milliseconds, rates in entries per second.
 */
public class ProgressEvaluator {

	private long startTime;
	private int estimated;
	private long lastTime;
	private int lastProcessed;

	public void setStartTime(long startTime) {
		this.startTime = startTime;
		this.lastTime = startTime;
		this.lastProcessed = 0;
	}

	public int getEstimated() {
		return estimated;
	}
	public void setEstimated(int estimated) {
		this.estimated = estimated;
	}

	public long timeEllapsed() {
		return System.currentTimeMillis()-startTime;
	}

	/** The percentage done, 0 when nothing is estimated. */
	public int percentCompleted(int processed) {
		return estimated>0 ? (int)Math.min(100, processed*100L/estimated) : 0;
	}

	/** The average rate since the start. */
	public long rate(int processed) {
		long t = timeEllapsed();
		return t>0 ? processed*1000L/t : 0;
	}

	/** The rate since the previous call. */
	public long instantRate(int processed) {
		long now = System.currentTimeMillis();
		long t = now-lastTime;
		long r = t>0 ? (processed-lastProcessed)*1000L/t : 0;
		lastTime = now;
		lastProcessed = processed;
		return r;
	}

	/** The time left at the average rate, 0 when it cannot be told. */
	public long remainingTime(int processed) {
		if(processed<=0 || estimated<=processed) {
			return 0;
		}
		return timeEllapsed()*(estimated-processed)/processed;
	}
}
