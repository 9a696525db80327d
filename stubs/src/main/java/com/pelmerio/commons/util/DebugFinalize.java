// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

import java.lang.ref.Cleaner;

import com.pelmerio.commons.Platform;

/**
 * Reports objects that are garbage collected without being closed. The owner creates one
 * when DEBUG_FINALIZE is set (system property pelmerio.debugFinalize=true), keeps it in a
 * field and closes it when it is closed itself.
 */
public class DebugFinalize {

	public static final boolean DEBUG_FINALIZE = Boolean.getBoolean("pelmerio.debugFinalize");

	private static final Cleaner cleaner = Cleaner.create();

	private static class State implements Runnable {
		final String description;
		volatile boolean closed;
		State(String description) {
			this.description = description;
		}
		@Override
		public void run() {
			if(!closed) {
				Platform.log("Object not closed before being garbage collected: {0}", description);
			}
		}
	}

	private final State state;

	public DebugFinalize(Class<?> c, String description) {
		this.state = new State(c.getName()+" ("+description+")");
		cleaner.register(this, state);
	}

	public void close() {
		state.closed = true;
	}
}
