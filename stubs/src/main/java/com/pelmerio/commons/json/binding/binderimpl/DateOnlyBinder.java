// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.datetime.DateOnly;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * DateOnly fields, written as their text.
 */
public class DateOnlyBinder extends AbstractBinder<DateOnly> {
	private static final DateOnlyBinder instance = new DateOnlyBinder();

	public static DateOnlyBinder getInstance() {
		return instance;
	}

	@Override
	public DateOnly fromJson(Object json, Class<?> type, SerializeScope scope) {
		return DateOnly.parse(JsonUtil.asString(json));
	}

	@Override
	public Object toJson(DateOnly value, SerializeScope scope) {
		return value.toString();
	}
}
