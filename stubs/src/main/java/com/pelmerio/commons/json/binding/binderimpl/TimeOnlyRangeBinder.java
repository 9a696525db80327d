// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.datetime.TimeOnlyRange;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * TimeOnlyRange fields, written as their text.
 */
public class TimeOnlyRangeBinder extends AbstractBinder<TimeOnlyRange> {
	private static final TimeOnlyRangeBinder instance = new TimeOnlyRangeBinder();

	public static TimeOnlyRangeBinder getInstance() {
		return instance;
	}

	@Override
	public TimeOnlyRange fromJson(Object json, Class<?> type, SerializeScope scope) {
		return TimeOnlyRange.parse(JsonUtil.asString(json));
	}

	@Override
	public Object toJson(TimeOnlyRange value, SerializeScope scope) {
		return value.toString();
	}
}
