/*
 * Deletes documents of one database on DELETE and answers with {"count": n}, where n is the number
 * deleted. processDELETE picks the path from the ids query parameter. A comma-separated list goes
 * to deleteDocumentList, which deletes each id inside one session transaction. An absent or empty
 * list goes to deleteAllDocuments, which uses the options and before parameters. Both paths read
 * the options parameter through QueryParams.DELETE_OPTIONS.
 */
package com.pelmerio.jsonstore.services.database;

import com.pelmerio.commons.iterators.ArrayIterator;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.QueryParams;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

import java.util.Iterator;

/**
 * Delete a set of Documents
 */
public class DatabaseDocumentService extends AbstractJsonDBService {
	
	private Database database;
	
	
	public DatabaseDocumentService(Database database) {
		this.database = database;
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
		if( context.isDelete() ) {
			processDELETE(context);
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
	
	
	//
	// DELETE
	//

	public void processDELETE(HttpServiceContext context) {
		try {
			int del =0;
			String s = context.getQueryParameterString("ids");
			if( StringUtil.isNotEmpty(s) ) {
				// For ids=3,7,12 the split gives three strings, and each is parsed and deleted in
				// turn.
				String[] ids = StringUtil.splitString(s, ',');
				del = deleteDocumentList(context, new ArrayIterator(ids));
			} else {
				del = deleteAllDocuments(context);
			}
			
			JsonObject o = new JsonObject();
			o.put("count", del);
			context.emitJson(o);
		} catch( JsonException ex ) {
			throw HttpServiceError.error500(ex);
		}
	}
	
	
    /**
     * Delete all documents in this database.
     * @param context  Http service context
     * @return  number of deleted documents
     */
    protected int deleteAllDocuments(HttpServiceContext context) throws JsonException {
		int deleteOptions = QueryParams.DELETE_OPTIONS.asInt(context.getQueryParameterString("options"));
		// The before value is read as a long and passed with the options to deleteAllDocuments;
		// how it is applied is left to the database.
		long before = context.getQueryParameterLong("before");
    	return getDatabase().deleteAllDocuments(deleteOptions,before);
    }
    
    /**
     * Delete a list of documents
     * @param context  Http service context
     * @param ids      document ids
     * @return   the number of actually deleted documents
     */
    protected int deleteDocumentList(HttpServiceContext context, Iterator<String> ids) throws JsonException {
		int del = 0;
		if( ids != null ) {
			int deleteOptions = QueryParams.DELETE_OPTIONS.asInt(context.getQueryParameterString("options"));
			// The transaction starts before the loop so that every deletion joins it.
			// commitTransaction is reached only when all ids succeed. The finally always ends the
			// transaction, so a failure part way through ends it without the commit.
			getDatabase().getSession().startTransaction();
			try {
				while(ids.hasNext()) {
					String s = ids.next();
					// A non-numeric entry makes parseInt throw NumberFormatException, which leaves
					// the loop before the commit.
					int id = Integer.parseInt(s);
					// The total adds up what deleteDocumentById reports for each id, so it
					// reflects the database's answers rather than the number of ids given.
					del += getDatabase().deleteDocumentById(id,deleteOptions);
				}
				getDatabase().getSession().commitTransaction();
			} finally {
				getDatabase().getSession().endTransaction();
			}
		}
		return del;
    }
}
