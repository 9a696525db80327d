package com.pelmerio.jsonstore.services.database;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.QueryParams;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

import java.util.Iterator;

/**
 * Do some operation on a set of document
 */
public class DatabaseOperationService extends AbstractJsonDBService {
	
	private Database database;
	private String operation;
	
	public DatabaseOperationService(Database database, String operation) {
		this.database = database;
		this.operation = operation;
	}
	
	
	//
	// Accessors
	//
	
	public Database getDatabase() {
		return database;
	}
	

	// ============================================================
	// HTTP Service
	// ============================================================
	
	@Override
	public void service(HttpServiceContext context) {
		if( context.isPost() ) {
			processPOST(context);
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
	
	
	//
	// POST
	//

	public void processPOST(HttpServiceContext context) {
		try {
			int del =0;
			// The body, when present, is a JSON array of ids, for example [12, "15"]. An empty
			// body applies the operation to every document.
			String s = context.getContentAsString();
			if( StringUtil.isNotEmpty(s) ) {
				JsonArray ids = JsonArray.fromJson(s);
				del = processOperation(context, ids);
			} else {
				del = processOperation(context, null);
			}
			
			JsonObject o = new JsonObject();
			o.put("count", del);
			context.emitJson(o);
		} catch( JsonException ex ) {
			// JSON errors from parsing or processing are reported as not found, not as 500.
			throw HttpServiceError.errorNotFound(ex, "Cannot while processing document set");
		}
	}
	
    /**
     * Process the requested operation on a set of documents.
     * @param context   Http service context
     * @param ids       the document ids, or null for all the documents
     * @return  number of processed documents
     */
    protected int processOperation(HttpServiceContext context, JsonArray ids) throws JsonException {
    	// The operation name is matched ignoring case. Only delete is supported, and anything else
    	// throws.
    	if( StringUtil.equalsIgnoreCase(operation, "delete") ) {
    		return processDeleteDocuments(context, ids != null ? ids.iterator() : null);
    	} else {
			throw new JsonDBException(null, "Unknown operation {0}",operation);
		}
    }
    
    /**
     * Process the delete operation
     * @param context  Http service context
     * @param ids      the document ids, or null to delete all the documents
     * @return the number of deleted documents
     * @throws JsonException 
     */
    protected int processDeleteDocuments(HttpServiceContext context, Iterator<?> ids) throws JsonException {
    	int del = 0;
		// Unlike DatabaseDocumentService, no before limit is passed on the delete-all path.
		int deleteOptions = QueryParams.DELETE_OPTIONS.asInt(context.getQueryParameterString("options"));
		if( ids != null ) {
			// The whole list is deleted in one transaction, committed only after every id
			// succeeds. endTransaction always runs.
			getDatabase().getSession().startTransaction();
			try {
				while(ids.hasNext()) {
					Object o = ids.next();
					int id = 0;
					// Ids may be JSON numbers or numeric strings. A number is truncated by
					// intValue, so 12.7 becomes 12.
					if( o instanceof Number ) {
						id = ((Number)o).intValue();
					} else if( o instanceof String ) {
						id = Integer.parseInt((String)o);
					} else {
						throw new JsonDBException(null, "Invalid document id {0}",o);
					}
					del += getDatabase().deleteDocumentById(id, deleteOptions);
				}
				getDatabase().getSession().commitTransaction();
			} finally {
				getDatabase().getSession().endTransaction();
			}
		} else {
			del = getDatabase().deleteAllDocuments(deleteOptions);
		}
		return del;
    }

}
