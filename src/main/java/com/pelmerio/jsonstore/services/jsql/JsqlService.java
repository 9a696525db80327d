package com.pelmerio.jsonstore.services.jsql;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.JsqlCursor;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.jsql.JsqlEntry;
import com.pelmerio.jsonstore.jsql.JsqlHandlerWithMetadata;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;
import com.pelmerio.jsonstore.services.JsonStoreServiceFactory;

/**
 * Runs a JSQL query and answers its rows as a JSON array.
 * <p>
 * POST takes the cursor as a JSON body ({database, query, skip, limit, params, filter, extract}),
 * GET the query parameter "query". The query parameters "name" (a named query), "skip" and
 * "limit" (in place of the body's), "format=array" (rows as arrays rather than objects) and
 * "metadata=true" (the column names in the X-MetaData header) apply to both. The database defaults to defaultDatabase.
 * </p>
 */
public class JsqlService extends AbstractJsonDBService {

	private JsonStoreServiceFactory factory;
	private Session session;
	private String defaultDatabase;

	public JsqlService(JsonStoreServiceFactory factory, Session session, String defaultDatabase) {
		this.factory = factory;
		this.session = session;
		this.defaultDatabase = defaultDatabase;
	}

	public JsonStoreServiceFactory getFactory() {
		return factory;
	}

	@Override
	public void service(HttpServiceContext context) {
		if(!context.isGet() && !context.isPost()) {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
		try {
			JsqlCursor c = session.openJsqlCursor();
			int skip = 0;
			int limit = 0;
			if(context.isPost()) {
				// The body must be a JSON object. A null body leaves the cursor as opened, with
				// skip and limit at 0.
				JsonObject body = (JsonObject)context.getContentAsJson();
				if(body!=null) {
					// This runs before the named query and the default database, so both of those
					// apply over what the body set.
					c.fromJson(body);
					skip = body.getInt("skip");
					limit = body.getInt("limit");
				}
			} else {
				// GET takes the query text only from the "query" parameter.
				c.query(context.getQueryParameterString("query"));
			}
			String name = context.getQueryParameterString("name");
			if(StringUtil.isNotEmpty(name)) {
				c.load(name);
			}
			// The default database fills in only when neither the body nor the named query set
			// one.
			if(StringUtil.isEmpty(c.getDatabase()) && defaultDatabase!=null) {
				c.database(defaultDatabase);
			}
			// The query string's skip and limit take the place of the body's
			skip = context.getQueryParameterInt("skip")>0 ? context.getQueryParameterInt("skip") : skip;
			limit = context.getQueryParameterInt("limit")>0 ? context.getQueryParameterInt("limit") : limit;
			// 0 means unset, and a query-string value of 0 or less keeps the body's value. For
			// example, body limit 50 with limit=10 gives 10, and with limit=0 gives 50. With both
			// values at 0 no range is applied.
			if(limit>0 || skip>0) {
				c.range(skip, limit);
			}
			final boolean array = StringUtil.equals(context.getQueryParameterString("format"), "array");
			final JsonArray rows = new JsonArray();
			// A one-element array lets the anonymous handler store the column names through a
			// final local.
			final String[][] columns = new String[1][];
			c.find(new JsqlHandlerWithMetadata() {
				@Override
				public void columns(String[] cols) {
					columns[0] = cols;
				}
				@Override
				public boolean handle(JsqlEntry entry) throws JsonException {
					rows.add(array ? entry.getArray() : entry.getObject());
					// Returning true keeps the cursor going, so every row of the range is gathered
					// in memory before anything is emitted.
					return true;
				}
			});
			// The header is sent only when metadata=true and the handler was given column names.
			if(context.getQueryParameterBoolean("metadata") && columns[0]!=null) {
				context.setResponseHeader("X-MetaData", String.join(",", columns[0]));
			}
			context.emitJson(rows);
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
