// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.profiler;

/**
 * Count and total time of the runs of a profiled block.
 */
public class ProfilerAggregator {

	private final String type;
	private final String param;
	private long count;
	private long totalTime;

	public ProfilerAggregator(String type, String param) {
		this.type = type;
		this.param = param;
	}

	synchronized void add(long time) {
		count++;
		totalTime += time;
	}

	public synchronized long getCount() {
		return count;
	}

	/** The total time, in nanoseconds. */
	public synchronized long getTotalTime() {
		return totalTime;
	}

	@Override
	public String toString() {
		return type+" "+param+": "+getCount()+" calls, "+getTotalTime()/1000000+"ms";
	}
}
