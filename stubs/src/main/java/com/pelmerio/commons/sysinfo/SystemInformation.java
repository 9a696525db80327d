// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.sysinfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The information entries of the running program, one per entry class.
 */
public class SystemInformation {

	private static final SystemInformation instance = new SystemInformation();

	private final Map<Class<?>,InfoEntry> entries = new LinkedHashMap<Class<?>,InfoEntry>();

	public static SystemInformation get() {
		return instance;
	}

	/** The entry of that class, built through its no-argument constructor at first use. */
	public synchronized InfoEntry getEntry(Class<? extends InfoEntry> c) {
		InfoEntry e = entries.get(c);
		if(e==null) {
			try {
				e = c.getDeclaredConstructor().newInstance();
			} catch(ReflectiveOperationException ex) {
				throw new IllegalStateException(ex);
			}
			entries.put(c, e);
		}
		return e;
	}
}
