// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * Enum fields, written as the constant name; the container class is the enum type.
 */
public class ENumBinder extends AbstractBinder<Enum<?>> {
	private static final ENumBinder instance = new ENumBinder();

	public static ENumBinder getInstance() {
		return instance;
	}

	@Override
	public Enum<?> fromJson(Object json, Class<?> type, SerializeScope scope) {
		return Enum.valueOf((Class)type, JsonUtil.asString(json));
	}

	@Override
	public Object toJson(Enum<?> value, SerializeScope scope) {
		return value.name();
	}
}
