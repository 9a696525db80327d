// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages collected during a validation.
 */
public class Messages {

	private final List<String> errors = new ArrayList<String>();

	/** Adds an error, formatted as StringUtil.format does. */
	public void error(String msg, Object... params) {
		errors.add(StringUtil.format(msg, params));
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	@Override
	public String toString() {
		return String.join("\n", errors);
	}
}
