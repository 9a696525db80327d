// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.factories;

import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.json.query.QueryParameters;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Named query parameters. "now" is taken on first use and kept, "today" is its midnight in the
 * time zone of the parameters.
 */
public class QueryParametersImpl implements QueryParameters {
	private Map<String,Object> params = new HashMap<String,Object>();
	private TimeZone timeZone;
	private Calendar now;

	public QueryParametersImpl() {
		this(null);
	}
	public QueryParametersImpl(TimeZone timeZone) {
		this.timeZone = timeZone!=null ? timeZone : TimeZone.getDefault();
	}

	public Map<String,Object> getParams() {
		return params;
	}
	/**
	 * Adds the parameters to the ones already set; null clears them.
	 */
	public void setParams(Map<String,Object> params) {
		if(params==null) {
			this.params.clear();
		} else {
			this.params.putAll(params);
		}
	}
	public void put(String name, Object value) {
		params.put(name,value);
	}
	public boolean isEmpty() {
		return params.isEmpty();
	}

	@Override
	public Object get(String name) {
		return params.get(name);
	}
	@Override
	public Calendar getNow() {
		if(now==null) {
			now = Calendar.getInstance(timeZone);
		}
		return (Calendar)now.clone();
	}
	@Override
	public String getNowAsString() {
		return JsonUtil.dateToString(getNow().getTime(),timeZone);
	}
	@Override
	public Calendar getToday() {
		Calendar c = getNow();
		c.set(Calendar.HOUR_OF_DAY,0);
		c.set(Calendar.MINUTE,0);
		c.set(Calendar.SECOND,0);
		c.set(Calendar.MILLISECOND,0);
		return c;
	}
	@Override
	public String getTodayAsString() {
		return JsonUtil.dateToString(getToday().getTime(),timeZone);
	}
}
