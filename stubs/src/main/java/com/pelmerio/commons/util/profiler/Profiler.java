// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sums the time spent in named blocks. It is on when the system property
 * pelmerio.profiler is true.
 */
public class Profiler {

	private static final boolean enabled = Boolean.getBoolean("pelmerio.profiler");
	private static final Map<String,ProfilerAggregator> aggregators = new ConcurrentHashMap<String,ProfilerAggregator>();

	public static boolean isEnabled() {
		return enabled;
	}

	/** The current time in nanoseconds. */
	public static long getCurrentTime() {
		return System.nanoTime();
	}

	/** The aggregator of the block type and parameter; the block starts. */
	public static ProfilerAggregator startProfileBlock(String type, String param) {
		return aggregators.computeIfAbsent(type+"|"+param, k -> new ProfilerAggregator(type, param));
	}

	/** Ends a block started at startTime (a getCurrentTime value). */
	public static void endProfileBlock(ProfilerAggregator agg, long startTime) {
		agg.add(getCurrentTime()-startTime);
	}
}
