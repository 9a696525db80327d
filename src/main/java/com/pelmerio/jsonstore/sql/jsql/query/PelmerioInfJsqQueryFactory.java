/*
 * Loads queries from under PATH_PREFIX on the classpath and adds EXTENSION to bare names before
 * using the parent's lookup.
 */
package com.pelmerio.jsonstore.sql.jsql.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.jsonstore.JsqlCursor;

public class PelmerioInfJsqQueryFactory extends ClasspathJsqlQueryFactory {

	public static final String PATH_PREFIX = "/PELMERIO-INF/jsql";
	public static final String EXTENSION = ".jsql";
	
	public PelmerioInfJsqQueryFactory(Class<?> refClass) {
		super(refClass);
	}
	
	@Override
	public boolean loadQuery(JsqlCursor cursor, String name) throws JsonException {
		// A name with no dot gets EXTENSION added: "report" becomes "report.jsql", while
		// "v2.query" is kept as is.
		if(name.indexOf('.')<0) {
			name = name + EXTENSION;
		}
		String fullPath = PathUtil.concat(PATH_PREFIX, name);
		return super.loadQuery(cursor, fullPath);
	}
}
