// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * double and Double fields; any number or numeric text is read.
 */
public class DoubleBinder extends AbstractBinder<Double> {
	private static final DoubleBinder instance = new DoubleBinder();

	public static DoubleBinder getInstance() {
		return instance;
	}

	@Override
	public Double fromJson(Object json, Class<?> type, SerializeScope scope) {
		return JsonUtil.asNumber(json);
	}
}
