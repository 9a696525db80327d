// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * String fields.
 */
public class StringBinder extends AbstractBinder<String> {
	private static final StringBinder instance = new StringBinder();

	public static StringBinder getInstance() {
		return instance;
	}

	@Override
	public String fromJson(Object json, Class<?> type, SerializeScope scope) {
		return JsonUtil.asString(json);
	}
}
