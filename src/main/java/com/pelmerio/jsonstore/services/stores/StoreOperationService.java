/*
 * Runs a named bulk operation on the store from a POST. Only operation names ending in "delete"
 * are handled, and the match ignores case. A non-empty body is parsed as a JSON array of unids,
 * which are deleted inside one session transaction. An empty body deletes every document instead.
 * The response is {"count": n}, and a JsonException, including one from parsing, becomes a 404.
 */
package com.pelmerio.jsonstore.services.stores;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.QueryParams;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

import java.util.Iterator;

/**
 * This service is responsible to send a list of commands to the server
 * using a POST method.
 */
public class StoreOperationService extends AbstractJsonDBService {
	private Store store;
	private String operation;
	public StoreOperationService(Store store, String operation) {
		this.store = store;
		this.operation = operation;
	}
	public Store getStore() {
		return store;
	}
	
	@Override
	public void service(HttpServiceContext context) {
		if(context.isPost()) {
			processPOST(context);
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
	
	public void processPOST(HttpServiceContext context) {
		try {
			int del = 0;
			String s = context.getContentAsString();
			// An empty body maps to a null id list, which processDeleteDocuments reads as "delete
			// all documents".
			if(StringUtil.isNotEmpty(s)) {
				// The body has to be a JSON array; anything else that fails to parse as one throws
				// a JsonException, which ends in the 404 below.
				JsonArray ids = JsonArray.fromJson(s);
				del = processOperation(context,ids);
			} else {
				del = processOperation(context,null);
			}
			
			JsonObject o = new JsonObject();
			o.put("count", del);
			context.emitJson(o);
			
		} catch(JsonException ex) {
			throw HttpServiceError.errorNotFound(ex, "Cannot while processing document set");
		}
	}
	
	protected int processOperation(HttpServiceContext context, JsonArray ids) throws JsonException {
		// The suffix test matches any name ending in "delete", such as "delete" or "bulkDelete",
		// with any letter case.
		if(StringUtil.endsWithIgnoreCase(operation,"delete")) {
			return processDeleteDocuments(context, ids!=null ? ids.iterator() : null);
		} else {
			throw new JsonDBException(null, "Unknown operation {0}",operation);
		}
	}
	
	protected int processDeleteDocuments(HttpServiceContext context, Iterator<?> ids) throws JsonException {
		int del = 0;
		int deleteOptions = QueryParams.DELETE_OPTIONS.asInt(context.getQueryParameterString("options"));
		
		if(ids!=null) {
			// All listed unids are deleted within a single session transaction, opened here before
			// the first one.
			getStore().getSession().startTransaction();
			try {
				while(ids.hasNext()) {
					Object o = ids.next();
					// Every element must be a string. A number such as 12 throws before the
					// commit, so the commit is skipped, while endTransaction still runs.
					if(o instanceof String) {
						// The counts returned for each unid are summed; three unids that each
						// return 1 give 3.
						del += getStore().deleteDocument((String)o, deleteOptions);
					} else {
						throw new JsonDBException(null, "Invalid document unid {0}",o);
					}
				}
				
				// The commit comes only after every id has been processed.
				getStore().getSession().commitTransaction();
			} finally {
				getStore().getSession().endTransaction();
			}
		} else {
			// This path deletes the whole store with no session transaction opened here.
			del = getStore().deleteAllDocuments(deleteOptions);
		}
		return del;
	}
}
