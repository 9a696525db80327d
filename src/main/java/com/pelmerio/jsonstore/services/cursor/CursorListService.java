/*
 * Answers a GET with a JSON array of the query names that the extension registry's query factory
 * reports, sorted by copying them into a TreeSet. Without a registry or a query factory, the array
 * is empty. Other methods are refused as unsupported, and a JsonException becomes a 500.
 */
package com.pelmerio.jsonstore.services.cursor;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.extensions.QueryFactory;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;
import com.pelmerio.jsonstore.services.JsonStoreServiceFactory;

import java.util.TreeSet;

/**
 * Lists the names of the queries a cursor can load (Cursor.load), sorted; empty without a query factory.
 */
public class CursorListService extends AbstractJsonDBService {

	private JsonStoreServiceFactory factory;

	public CursorListService(JsonStoreServiceFactory factory) {
		this.factory = factory;
	}

	@Override
	public void service(HttpServiceContext context) {
		if(!context.isGet()) {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
		try {
			JsonArray a = new JsonArray();
			ExtensionRegistry reg = factory.getJsonDBServer().getExtensionRegistry();
			QueryFactory qf = reg!=null ? reg.getQueryFactory() : null;
			if(qf!=null) {
				// The TreeSet also drops duplicates, so names [b, a, b] are sent as ["a","b"].
				a.addAll(new TreeSet<String>(qf.getQueryNames()));
			}
			context.emitJson(a);
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
