/*
 * service dispatches on the HTTP method. GET and PUT first pass checkUnid, then loadDocument,
 * which picks the id, index-key or unid lookup from the fields and answers 404 for a missing
 * document. POST and PUT share one path: it reads the JSON, applies the content and any attachment
 * changes, saves with the options flags and sends the result through emitDocument. DELETE picks
 * among a store or index wipe and three single-document deletes, and most branches answer with a
 * count.
 */
package com.pelmerio.jsonstore.services.document;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.content.ByteBufferContent;
import com.pelmerio.commons.util.io.mime.MIME;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.QueryParams;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;
import com.pelmerio.jsonstore.services.cursor.CursorService;
import com.pelmerio.jsonstore.services.stores.StoreDocumentService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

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
	/**
	 * When set, contentFilter decides how incoming content is applied, ahead of contentOnly; on
	 * output it filters the document first, and contentOnly still picks the form sent.
	 */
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
		// options goes through QueryParams.LOAD_OPTIONS; loadDocument adds DOCUMENT_NULL itself
		// for the id and unid lookups.
		Document doc = loadDocument(QueryParams.LOAD_OPTIONS.asInt(context.getQueryParameterString("options")));
		emitDocument(context, doc);
	}

	public void processPOSTPUT(HttpServiceContext context, boolean create) throws JsonException {
		Collection<Part> parts = getMultipartParts(context);
		// A multipart body is read only through its part named json, and a multipart body without
		// one leaves content null; any other body is read whole as JSON.
		Object content = parts!=null ? readJsonPart(parts) : context.getContentAsJson();
		Document doc;
		if(create) {
			// Creation needs a store and no index, so a POST on a database-only or index path is
			// refused as unsupported.
			if(store==null || indexName!=null) {
				throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
			}
			doc = StringUtil.isNotEmpty(unid) ? store.newDocument(unid) : store.newDocument();
		} else {
			checkUnid(context);
			doc = loadDocument(0);
		}
		// Exactly one of three ways applies the content: the filter's update, setJson when
		// contentOnly is set, or otherwise updateJson.
		if(contentFilter!=null) {
			contentFilter.update(doc, content);
		} else if(contentOnly) {
			doc.setJson(content);
		} else {
			doc.updateJson(content);
		}
		// Attachment changes are made on doc before save is called; for example, a body holding
		// attachments [{"name":"a.txt","deleted":true}] deletes a.txt from doc if doc has it.
		updateAttachments(doc, content, parts);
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
				// A store-wide delete is handed whole to StoreDocumentService and returns at once,
				// so no count object is emitted here.
				new StoreDocumentService(store).processDELETE(context);
				return;
			}
			count = store.getIndex(indexName).deleteAllDocuments(deleteOptions, context.getQueryParameterLong("before"));
		} else if(store==null || unid.startsWith("id:")) {
			count = database.deleteDocumentById(getId(), deleteOptions);
		} else if(indexName!=null) {
			// An index-key delete loads the document first, so an absent key answers 404 before
			// anything is deleted.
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
		// jsonfields is turned into flags by QueryParams.CONTENT_OPTIONS; the flags only take
		// effect when contentOnly is false, because getJson takes none.
		int flags = QueryParams.CONTENT_OPTIONS.asInt(context.getQueryParameterString("jsonfields"));
		context.emitJson(contentOnly ? doc.getJson() : doc.asJson(flags));
	}

	/**
	 * Loads the document, or answers 404 when it does not exist.
	 */
	protected Document loadDocument(int options) throws JsonException {
		Document doc;
		// DOCUMENT_NULL is OR-ed into the caller's flags, so options 0 becomes just DOCUMENT_NULL,
		// and a null result is turned into a 404 below.
		if(store==null || unid.startsWith("id:")) {
			doc = database.loadDocumentById(getId(), options|Document.DOCUMENT_NULL);
		} else if(indexName!=null) {
			Object key = CursorService.keyFromString(unid);
			// Existence is checked before loading, so an absent key gives null and a 404; this
			// branch does not add DOCUMENT_NULL.
			doc = store.documentExistsByIndex(indexName, key) ? store.loadDocumentByIndex(indexName, key, options) : null;
		} else {
			doc = store.loadDocument(unid, options|Document.DOCUMENT_NULL);
		}
		if(doc==null) {
			throw HttpServiceError.errorNotFound(null, "Document {0} does not exist", unid);
		}
		return doc;
	}

	/**
	 * The parts of a multipart body (the HTTP client's JSON with attachments), else null.
	 */
	private static Collection<Part> getMultipartParts(HttpServiceContext context) throws JsonException {
		String ct = context.getContentType();
		// The prefix test ignores case, so Multipart/Form-Data matches too; a missing content type
		// means a plain JSON body.
		if(ct==null || !ct.toLowerCase().startsWith("multipart/")) {
			return null;
		}
		try {
			return context.getRequest().getParts();
		} catch(IOException | ServletException ex) {
			throw new JsonException(ex, "Error while reading the multipart content");
		}
	}
	private static Object readJsonPart(Collection<Part> parts) throws JsonException {
		for(Part p: parts) {
			if("json".equals(p.getName())) {
				try(InputStream is = p.getInputStream()) {
					return JsonJavaFactory.instance.fromJson(is);
				} catch(IOException ex) {
					throw new JsonException(ex, "Error while reading the JSON part");
				}
			}
		}
		return null;
	}
	/**
	 * Each "attachment" part of a multipart body (named by its file name) creates or updates that
	 * attachment, with the MIME type of its entry in the JSON "attachments" list; an entry marked
	 * "deleted" deletes it.
	 */
	private static void updateAttachments(Document doc, Object content, Collection<Part> parts) throws JsonException {
		JsonArray list = content instanceof JsonObject ? ((JsonObject)content).getArray("attachments") : null;
		for(int i=0; list!=null && i<list.size(); i++) {
			Attachment att = list.getObject(i).getBoolean("deleted") ? doc.getAttachment(list.getObject(i).getString("name")) : null;
			if(att!=null) {
				att.deleteAttachment();
			}
		}
		// Deletions run first, so for a name that is both marked deleted and uploaded, the delete
		// comes before the upload.
		for(Part p: parts!=null ? parts : Collections.<Part>emptyList()) {
			if("attachment".equals(p.getName())) {
				// An encoded quote, carriage return and line feed are restored in the file name;
				// for example, a%22b.txt becomes a"b.txt.
				String name = p.getSubmittedFileName().replace("%22", "\"").replace("%0D", "\r").replace("%0A", "\n");
				// The type is first taken from the name by MIME, then replaced by the non-null
				// mimeType of each list entry with the same name, so the last match wins.
				String mimeType = MIME.getMIMETypeFromFilePath(name);
				for(int i=0; list!=null && i<list.size(); i++) {
					if(name.equals(list.getObject(i).getString("name")) && list.getObject(i).getString("mimeType")!=null) {
						mimeType = list.getObject(i).getString("mimeType");
					}
				}
				try(InputStream is = p.getInputStream()) {
					doc.createAttachment(name, new ByteBufferContent(is, mimeType));
				} catch(IOException ex) {
					throw new JsonException(ex, "Error while reading the attachment {0}", name);
				}
			}
		}
	}

	private int getId() {
		// Strips an id: prefix and parses the rest: "id:12" and "12" both give 12, while "id:x" or
		// a number outside int range answers 400 with the stripped text.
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
