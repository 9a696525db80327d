package com.pelmerio.jsonstore.services.document;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.QueryParams;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;
import com.pelmerio.jsonstore.services.cursor.CursorService;
import com.pelmerio.jsonstore.services.stores.StoreDocumentService;

/**
 * Document CRUD: GET loads, POST creates (with the unid when given), PUT updates, DELETE deletes.
 * <p>
 * The document is found by its unid in the store, by a key of the index indexName (the unid part
 * then holds the key as JSON), or by its id ("id:12", or "12" without a store). With contentOnly,
 * only the JSON content is sent and received. Without a unid, DELETE deletes all the documents
 * of the store or index.
 * </p>
 */
public class DocumentService extends AbstractJsonDBService {

	private Database database;
	private Store store;
	private String indexName;
	private String unid;
	private DocumentContentFilter contentFilter;
	private boolean contentOnly;

	public DocumentService(Database database, Store store, String indexName, String unid, DocumentContentFilter contentFilter, boolean contentOnly) {
		this.database = database;
		this.store = store;
		this.indexName = indexName;
		this.unid = unid;
		this.contentFilter = contentFilter;
		this.contentOnly = contentOnly;
	}

	public Database getDatabase() {
		return database;
	}
	public Store getStore() {
		return store;
	}

	@Override
	public void service(HttpServiceContext context) {
		try {
			if(context.isGet()) {
				processGET(context);
			} else if(context.isPost()) {
				processPOSTPUT(context, true);
			} else if(context.isPut()) {
				processPOSTPUT(context, false);
			} else if(context.isDelete()) {
				processDELETE(context);
			} else {
				throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
			}
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}

	public void processGET(HttpServiceContext context) throws JsonException {
		checkUnid(context);
		Document doc = loadDocument(QueryParams.LOAD_OPTIONS.asInt(context.getQueryParameterString("options")));
		emitDocument(context, doc);
	}

	public void processPOSTPUT(HttpServiceContext context, boolean create) throws JsonException {
		Object content = context.getContentAsJson();
		Document doc;
		if(create) {
			if(store==null || indexName!=null) {
				throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
			}
			doc = StringUtil.isNotEmpty(unid) ? store.newDocument(unid) : store.newDocument();
		} else {
			checkUnid(context);
			doc = loadDocument(0);
		}
		if(contentFilter!=null) {
			contentFilter.update(doc, content);
		} else if(contentOnly) {
			doc.setJson(content);
		} else {
			doc.updateJson(content);
		}
		// The options are the save flags, as a number
		doc.save(context.getQueryParameterInt("options"));
		emitDocument(context, doc);
	}

	public void processDELETE(HttpServiceContext context) throws JsonException {
		int deleteOptions = QueryParams.DELETE_OPTIONS.asInt(context.getQueryParameterString("options"));
		int count;
		if(StringUtil.isEmpty(unid)) {
			if(store==null) {
				throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
			}
			if(indexName==null) {
				new StoreDocumentService(store).processDELETE(context);
				return;
			}
			count = store.getIndex(indexName).deleteAllDocuments(deleteOptions, context.getQueryParameterLong("before"));
		} else if(store==null || unid.startsWith("id:")) {
			count = database.deleteDocumentById(getId(), deleteOptions);
		} else if(indexName!=null) {
			count = loadDocument(0).deleteDocument(deleteOptions);
		} else {
			count = store.deleteDocument(unid, deleteOptions);
		}
		JsonObject o = new JsonObject();
		o.put("count", count);
		context.emitJson(o);
	}

	protected void emitDocument(HttpServiceContext context, Document doc) throws JsonException {
		if(contentFilter!=null) {
			contentFilter.filter(doc);
		}
		int flags = QueryParams.CONTENT_OPTIONS.asInt(context.getQueryParameterString("jsonfields"));
		context.emitJson(contentOnly ? doc.getJson() : doc.asJson(flags));
	}

	/**
	 * Loads the document, or answers 404 when it does not exist.
	 */
	protected Document loadDocument(int options) throws JsonException {
		Document doc;
		if(store==null || unid.startsWith("id:")) {
			doc = database.loadDocumentById(getId(), options|Document.DOCUMENT_NULL);
		} else if(indexName!=null) {
			Object key = CursorService.keyFromString(unid);
			doc = store.documentExistsByIndex(indexName, key) ? store.loadDocumentByIndex(indexName, key, options) : null;
		} else {
			doc = store.loadDocument(unid, options|Document.DOCUMENT_NULL);
		}
		if(doc==null) {
			throw HttpServiceError.errorNotFound(null, "Document {0} does not exist", unid);
		}
		return doc;
	}

	private int getId() {
		String s = unid.startsWith("id:") ? unid.substring(3) : unid;
		try {
			return Integer.parseInt(s);
		} catch(NumberFormatException ex) {
			throw HttpServiceError.errorBadRequest("Invalid document id {0}", s);
		}
	}

	private void checkUnid(HttpServiceContext context) {
		if(StringUtil.isEmpty(unid)) {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
}
