package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;

/**
 * Builds the urls that target a document or an attachment.
 */
public interface UrlBuilder {

	/**
	 * Session.getUrlBuilder may return null, so callers check it before using these.
	 */
	String getDocumentUrl(String database, String store, String unid, String instance) throws JsonException;

	String getAttachmentUrl(String database, String store, String unid, String attachmentName, String instance) throws JsonException;
}
