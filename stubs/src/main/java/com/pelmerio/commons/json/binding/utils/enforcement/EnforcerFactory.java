// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.utils.enforcement;

import com.pelmerio.commons.json.binding.binderimpl.AbstractBinder;

/**
 * Gives the enforcer that turns a JSON value into a given class, with that class's binder.
 */
public class EnforcerFactory {

	public interface TypeEnforcer {
		Object enforce(Object value);
	}

	/** A class without binder leaves the values as they are. */
	public static TypeEnforcer getTypeEnforcer(Class<?> type) {
		return value -> AbstractBinder.valueFromJson(value, type, null);
	}
}
