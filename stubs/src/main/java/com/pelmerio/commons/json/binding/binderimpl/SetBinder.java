// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import java.util.LinkedHashSet;
import java.util.Set;

import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * Set fields, written as a JSON array like lists.
 */
public class SetBinder extends AbstractBinder<Set<?>> {
	private static final SetBinder instance = new SetBinder();

	public static SetBinder getInstance() {
		return instance;
	}

	@Override
	public Set<?> fromJson(Object json, Class<?> type, SerializeScope scope) {
		return (Set<?>)ListBinder.fromJsonArray(json, type, scope, new LinkedHashSet<Object>());
	}

	@Override
	public Object toJson(Set<?> value, SerializeScope scope) {
		return ListBinder.toJsonArray(value, scope);
	}
}
