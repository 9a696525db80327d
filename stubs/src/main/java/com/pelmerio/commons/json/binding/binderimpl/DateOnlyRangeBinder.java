// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.datetime.DateOnlyRange;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * DateOnlyRange fields, written as their text.
 */
public class DateOnlyRangeBinder extends AbstractBinder<DateOnlyRange> {
	private static final DateOnlyRangeBinder instance = new DateOnlyRangeBinder();

	public static DateOnlyRangeBinder getInstance() {
		return instance;
	}

	@Override
	public DateOnlyRange fromJson(Object json, Class<?> type, SerializeScope scope) {
		return DateOnlyRange.parse(JsonUtil.asString(json));
	}

	@Override
	public Object toJson(DateOnlyRange value, SerializeScope scope) {
		return value.toString();
	}
}
