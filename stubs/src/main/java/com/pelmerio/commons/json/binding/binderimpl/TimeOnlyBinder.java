// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.datetime.TimeOnly;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * TimeOnly fields, written as their text.
 */
public class TimeOnlyBinder extends AbstractBinder<TimeOnly> {
	private static final TimeOnlyBinder instance = new TimeOnlyBinder();

	public static TimeOnlyBinder getInstance() {
		return instance;
	}

	@Override
	public TimeOnly fromJson(Object json, Class<?> type, SerializeScope scope) {
		return TimeOnly.parse(JsonUtil.asString(json));
	}

	@Override
	public Object toJson(TimeOnly value, SerializeScope scope) {
		return value.toString();
	}
}
