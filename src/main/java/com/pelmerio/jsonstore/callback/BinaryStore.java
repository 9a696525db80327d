package com.pelmerio.jsonstore.callback;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.jsonstore.Attachment;

import java.io.OutputStream;

/**
 * Keeps the content of attachments outside of the database. The database only stores the key
 * returned by create/update (Attachment.getBinKey()).
 */
public interface BinaryStore {

	/**
	 * Write the content of the attachment to the stream.
	 * @return false if no content is stored for this attachment
	 */
	boolean read(Attachment att, OutputStream os) throws JsonException;

	/**
	 * Store the content of a new attachment.
	 * @return the key of the stored content
	 */
	String create(Attachment att, Content content) throws JsonException;

	/**
	 * Replace the content of an attachment.
	 * @return the key of the stored content
	 */
	String update(Attachment att, Content content) throws JsonException;

	/**
	 * The content to remove is found through Attachment.getBinKey(). FileBinaryStore ignores a
	 * missing file here.
	 */
	void delete(Attachment att) throws JsonException;
}
