package com.pelmerio.jsonstore.services.document;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.QueryParams;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Answers a new, unsaved document of the store (with the "unid" query parameter when given):
 * its JSON content only when contentOnly is set, else the whole document.
 */
public class InitNewDocumentService extends AbstractJsonDBService {

	private Store store;
	private boolean contentOnly;

	public InitNewDocumentService(Store store, boolean contentOnly) {
		this.store = store;
		this.contentOnly = contentOnly;
	}

	@Override
	public void service(HttpServiceContext context) {
		// Only GET is served. Every other method answers unsupported method.
		if(!context.isGet()) {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
		try {
			String unid = context.getQueryParameterString("unid");
			// The document is never saved here, so each call answers a fresh unsaved document.
			Document doc = StringUtil.isNotEmpty(unid) ? store.newDocument(unid) : store.newDocument();
			// jsonfields only shapes the whole-document form and has no effect when contentOnly is
			// set.
			int flags = QueryParams.CONTENT_OPTIONS.asInt(context.getQueryParameterString("jsonfields"));
			context.emitJson(contentOnly ? doc.getJson() : doc.asJson(flags));
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
