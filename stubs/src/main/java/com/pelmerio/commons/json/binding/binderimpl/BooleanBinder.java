// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * boolean and Boolean fields.
 */
public class BooleanBinder extends AbstractBinder<Boolean> {
	private static final BooleanBinder instance = new BooleanBinder();

	public static BooleanBinder getInstance() {
		return instance;
	}

	@Override
	public Boolean fromJson(Object json, Class<?> type, SerializeScope scope) {
		return JsonUtil.asBoolean(json);
	}
}
