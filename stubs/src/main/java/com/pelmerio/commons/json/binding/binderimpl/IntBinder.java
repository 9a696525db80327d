// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * int and Integer fields; any number or numeric text is read.
 */
public class IntBinder extends AbstractBinder<Integer> {
	private static final IntBinder instance = new IntBinder();

	public static IntBinder getInstance() {
		return instance;
	}

	@Override
	public Integer fromJson(Object json, Class<?> type, SerializeScope scope) {
		return (int)JsonUtil.asNumber(json);
	}
}
