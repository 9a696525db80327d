// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.datetime.DateRange;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * DateRange fields, written as their text.
 */
public class DateRangeBinder extends AbstractBinder<DateRange> {
	private static final DateRangeBinder instance = new DateRangeBinder();

	public static DateRangeBinder getInstance() {
		return instance;
	}

	@Override
	public DateRange fromJson(Object json, Class<?> type, SerializeScope scope) {
		return DateRange.parse(JsonUtil.asString(json));
	}

	@Override
	public Object toJson(DateRange value, SerializeScope scope) {
		return value.toString();
	}
}
