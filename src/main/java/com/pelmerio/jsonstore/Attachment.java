package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.io.Content;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Pelmerio Attachment.
 * <p>
 * An attachment is a named binary content owned by a document.
 */
@SuppressWarnings("javadoc")
public interface Attachment extends Base {

	/**
	 * getDbOperation returns one of these. OP_NOOP is 0, so an attachment with no recorded change
	 * reads as 0.
	 */
	static final int OP_NOOP = 0;
	static final int OP_CREATED = 1;
	static final int OP_UPDATED = 2;
	static final int OP_DELETED = 3;
	
	/** Attachment classifier for attachments inlined with the document content */
	static final String ATTACHMENT_CLASSIFIER_INLINE = "||";
	/**
	 * Each classifier is a distinct two-character string, so an attachment's kind is told by
	 * comparing the whole marker.
	 */
	static final String ATTACHMENT_CLASSIFIER_ATTACHMENT = "^^";
	static final String ATTACHMENT_CLASSIFIER_ALTERNATE = "%%";
	
	/// Encodings
	static final String ENCODING_GZIP = "gzip";

	Session getSession() throws JsonException;
	
	/**
	 * Return the database owning this attachment.
	 */
	Database getDatabase() throws JsonException;
	
	/**
	 * Return the store owning this attachment.
	 */
	Store getStore() throws JsonException;
	
	/**
	 * Return the owner document.
	 */
	Document getDocument() throws JsonException;
	
	/**
	 * One of {@link #OP_NOOP}, {@link #OP_CREATED}, {@link #OP_UPDATED} or {@link #OP_DELETED}.
	 */
	int getDbOperation() throws JsonException;
	
	/**
	 * Record Unique ID in the database.
	 */
	int getSeqId() throws JsonException;
	
	/**
	 * Last modification date
	 */
	Date getLastModificationDate() throws JsonException;
	
	/**
	 * Return an unique ETag for this attachment.
	 * 
	 * @return A unique ETag for this attachment
	 */
	String getETag() throws JsonException;

	String getBinKey() throws JsonException;
	
	/**
	 * getLength returns a long, so sizes above Integer.MAX_VALUE bytes can still be reported.
	 */
	String getName() throws JsonException;
	long getLength() throws JsonException;
	String getMimeType() throws JsonException;

	/**
	 * Update the attachment content with a new Content object.
	 */
	void update(Content content) throws JsonException;

	/**
	 * Delete this attachment from its owner document.
	 * @see #getDocument()
	 */
	void deleteAttachment() throws JsonException;
	
	/**
	 * Writes into a stream the caller supplies. getInputStream, getContent and the readAs* methods
	 * return the same content in other forms instead.
	 */
	void read(OutputStream out) throws JsonException;
	
	Content getContent() throws JsonException;
	
	/**
	 * Return an InputStream to consume this attachment.
	 */
	InputStream getInputStream() throws JsonException;

	/**
	 * Return the binary encoded in Base64.
	 */
	String readAsBase64() throws JsonException;
	
	/**
	 * Return the attachment as a string assuming the default encoding.
	 */
	String readAsString() throws JsonException;
	
	/**
	 * Return the attachment as a string assuming a given encoding.
	 * @param charset charset used to encode the String
	 */
	String readAsString(Charset charset) throws JsonException;

	/**
	 * Return the attachment as a string assuming a given encoding.
	 * @param charsetName name of the Charset used to encode the String
	 */
	String readAsString(String charsetName) throws JsonException;
	
	/**
	 * Return a url for this attachment.
	 */
	String getAttachmentUrl() throws JsonException;
}
