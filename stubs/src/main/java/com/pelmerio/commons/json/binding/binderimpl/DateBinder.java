// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import java.util.Date;

import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * Date fields, written as ISO 8601 text.
 */
public class DateBinder extends AbstractBinder<Date> {
	private static final DateBinder instance = new DateBinder();

	public static DateBinder getInstance() {
		return instance;
	}

	@Override
	public Date fromJson(Object json, Class<?> type, SerializeScope scope) {
		return JsonUtil.asDate(json);
	}

	@Override
	public Object toJson(Date value, SerializeScope scope) {
		return JsonUtil.dateToString(value);
	}
}
