// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.jsonpath;

import java.util.concurrent.ConcurrentHashMap;

import com.pelmerio.commons.json.JsonException;

/**
 * Gives parsed JSON paths, kept in a cache since the same paths are used over and over.
 */
public class JsonPathFactory {

	private static final int MAX_CACHE = 1000;
	private static final ConcurrentHashMap<String,JsonPath> cache = new ConcurrentHashMap<String,JsonPath>();

	private JsonPathFactory() {
	}

	public static JsonPath get(String path) throws JsonException {
		JsonPath p = path!=null ? cache.get(path) : null;
		if(p==null) {
			p = new JsonPath(path);
			if(cache.size()>=MAX_CACHE) {
				cache.clear();
			}
			cache.put(path,p);
		}
		return p;
	}
}
