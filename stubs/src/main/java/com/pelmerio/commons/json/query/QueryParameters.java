// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query;

import java.util.Calendar;

/**
 * Values a query refers to: named parameters ({"$param":"name"}) and the current date/time
 * ($today, $now), fixed once for a set of parameters so every row sees the same instant.
 */
public interface QueryParameters {
	Object get(String name);
	Calendar getToday();
	String getTodayAsString();
	Calendar getNow();
	String getNowAsString();
}
