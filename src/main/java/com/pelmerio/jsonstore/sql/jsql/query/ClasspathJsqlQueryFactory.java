/*
 * Loads query text by resource name through a reference class's classpath lookup, then passes the
 * whole text to a cursor.
 */
package com.pelmerio.jsonstore.sql.jsql.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.JsqlCursor;
import com.pelmerio.jsonstore.extensions.JsqlQueryFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Set;

public class ClasspathJsqlQueryFactory implements JsqlQueryFactory {

	/**
	 * Relative names resolve against this class's package; names starting with '/' resolve from
	 * the classpath root.
	 */
	private Class<?> refClass;

	public ClasspathJsqlQueryFactory(Class<?> refClass) {
		this.refClass = refClass;
	}
	
	/**
	 * Returns an empty set, so queries can't be discovered through this factory; they can only be
	 * loaded by name.
	 */
	public Set<String> getQueryNames() throws JsonException {
		return Collections.emptySet();
	}

	@Override
	public boolean loadQuery(JsqlCursor cursor, String name) throws JsonException {
		// A null stream means no such resource, and the method then returns false without touching
		// the cursor.
		InputStream is = refClass.getResourceAsStream(name);
		if(is!=null) {
			// No charset is given, so the platform default encoding decodes the text.
			Reader r = new InputStreamReader(is);
			try {
				String qs = StreamUtil.readString(r);
				cursor.query(qs);
			} catch(IOException ex) {
				throw new JsonDBException(ex);
			} finally {
				// The reader is closed whether cursor.query succeeds or throws.
				StreamUtil.close(r);
			}
			return true;
		}
		return false;
	}
}
