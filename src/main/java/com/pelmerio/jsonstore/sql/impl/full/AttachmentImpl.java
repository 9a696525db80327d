/*
 * Represents one attachment of a document: its metadata, optional in-memory content, and one
 * pending SQL operation kept in dbOperation. The content constructor makes a new attachment
 * pending OP_CREATED, while the field constructor describes a stored one and leaves it at OP_NOOP.
 * update and deleteAttachment change the pending state, and applyChanges runs the matching
 * _SqlAttachment call and resets it to OP_NOOP. Reads use the held content while it is present and
 * otherwise stream from the SQL store, so once applyChanges drops the content, every later read
 * goes to the database.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.buffers.ByteBlockBuffer;
import com.pelmerio.commons.buffers.ByteBuffer;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Base64Util;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.io.WriterOutputStream;
import com.pelmerio.commons.util.io.content.ByteBufferContent;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.UrlBuilder;
import com.pelmerio.jsonstore.impl._Utils;
import com.pelmerio.jsonstore.replication.impl._AttachmentData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Date;

public class AttachmentImpl implements Attachment {

	DocumentImpl	doc;
	_AttachmentData	data;
	int seqid;
	Date mdate;
	String name;
	long length;
	String mimeType;
	/**
	 * Key returned by the SQL insert or update in applyChanges, or passed to the stored-attachment
	 * constructor.
	 */
	String binKey;
	// One of the OP_* values
	int dbOperation;
	/**
	 * While non-null, every read uses this content instead of the SQL store; deleteAttachment and
	 * applyChanges clear it.
	 */
	Content content;
	
	@Override
	public SessionImpl getSession() throws JsonException {
		return doc.getSession();
	}
	@Override
	public DatabaseImpl getDatabase() throws JsonException {
		return doc.getDatabase();
	}
	@Override
	public StoreImpl getStore() throws JsonException {
		return doc.getStore();
	}
	@Override
	public DocumentImpl getDocument() {
		return doc;
	}

	public int getSeqId() {
		return seqid;
	}
	public Date getLastModificationDate() throws JsonException {
		return mdate;
	}
	/**
	 * The name, a dash, then the modification time in milliseconds as hexadecimal, so name a.txt
	 * with time 255 gives a.txt-ff; a null name is written as null.
	 */
	public String getETag() throws JsonException {
		// uses a custom ETag not based on the doc seqno
		return new StringBuilder(String.valueOf(name)).append('-')
						.append(Long.toString(mdate.getTime(),16))
						.toString();
	}
	
	//===========================================================================
	// Data access
	//===========================================================================
	
	public String getName() throws JsonException {
		return name;
	}
	public long getLength() throws JsonException {
		return length;
	}
	public String getMimeType() throws JsonException {
		return mimeType;
	}
	public String getBinKey() throws JsonException {
		return binKey;
	}
	
	//===========================================================================
	// Delete
	//===========================================================================

	public void update(Content content) throws JsonException {
		// Passes null replication data, so the data field is cleared by this update.
		update(content,null);
	}
	
	public void deleteAttachment() throws JsonException {
		// Only marks the attachment; the SQL row is removed later, when applyChanges runs.
		dbOperation = OP_DELETED;
		this.content = null;
	}

	//===========================================================================
	// Read
	//===========================================================================

	public void read(final OutputStream os) throws JsonException {
		// Pending content is copied as is; otherwise the stored bytes are streamed from SQL into
		// os, and an IOException is wrapped in JsonDBException.
		if(content!=null) {
			try {
				content.copyTo(os);
			} catch (IOException ex) {
				throw new JsonDBException(ex);
			}
		} else {
			_SqlAttachment.sqlReadAttachmentContent(this, os);
		}
	}
	public Content getContent() throws JsonException {
		if(content!=null) {
			return content;
		}
		// Buffers the whole attachment in memory, then wraps it with the current mime type.
		ByteBuffer	bos = new ByteBlockBuffer();
		read(bos.getOutputStream());
		return new ByteBufferContent(bos, getMimeType());	
	}
	@Override
	public InputStream getInputStream() throws JsonException {
		if(content!=null) {
			try {
				return content.createInputStream();
			} catch (IOException ex) {
				throw new JsonDBException(ex);
			}
		}
		// Without pending content, reads every byte into a buffer and returns a stream over that
		// buffer.
		ByteBuffer	bos = new ByteBlockBuffer();
		read(bos.getOutputStream());
		return bos.getInputStream();
	}
	public String readAsBase64() throws JsonException {
		ByteBuffer b = new ByteBlockBuffer();
		// Always goes through read, so the full content is buffered before encoding.
		read(b.getOutputStream());
		return Base64Util.encodeBase64(b);
	}
	public String readAsString() throws JsonException {
		return readAsString(StringUtil.UTF_8);
	}
	public String readAsString(String encoding) throws JsonException {
		return readAsString(StringUtil.getCharset(encoding));
	}
	public String readAsString(Charset encoding) throws JsonException {
		// The byte length only sets the writer's initial capacity in characters.
		StringWriter sw = new StringWriter((int)getLength());
		OutputStream os = new WriterOutputStream(sw,encoding);
		try {
			read(os);
			// Flushing before reading the writer moves bytes still held by the decoder into sw.
			os.flush();
			return sw.toString();
		} catch(IOException ex) {
			throw new JsonDBException(ex);
		} finally {
			StreamUtil.close(os);
		}
	}

	
	/**
	 * Null when the session has no UrlBuilder.
	 */
	public String getAttachmentUrl() throws JsonException {
		UrlBuilder b = getSession().getUrlBuilder();
		return b!=null ? b.getAttachmentUrl(getDatabase().getId(), getStore().getId(), getDocument().getUnid(), getName(), getDatabase().getInstance().getId()) : null;
	}
	
	public AttachmentImpl(DocumentImpl doc, _AttachmentData data, String name, Content content) throws JsonException {
		// Content must be non-null here, because length and mime type are taken from it; mdate is
		// set to the current time.
		this.doc = doc;
		this.data = data;
		this.name = name;
		try {
			this.length = content.getLength();
			this.mimeType = content.getMimeType();
		} catch (IOException ex) {
			throw new JsonDBException(ex);
		}
		this.dbOperation = OP_CREATED;
		this.mdate = _Utils.now();
		this.content = content;
	}
	/**
	 * dbOperation stays OP_NOOP here, for an attachment already stored. With null content, reads go to
	 * the SQL store.
	 */
	public AttachmentImpl(DocumentImpl doc, int seqid, Date mdate, String name, long length, String mimeType, Content content, String binKey) {
		this.doc = doc;
		this.seqid = seqid;
		this.mdate = mdate;
		this.name = name;
		this.length = length;
		this.mimeType = mimeType;
		this.content = content;
		this.binKey = binKey;
	}
	
	public int getDbOperation() {
		return dbOperation;
	}
	public void setDbOperation(int dbOperation) {
		this.dbOperation = dbOperation;
	}
	
	@Override
	public String toString() {
		return StringUtil.format("Attachment {0}, {1}", name, doc.toString());
	}
	
	public _AttachmentData getAttachmentData() {
		return data;
	}

	public void update(Content content, _AttachmentData data) throws JsonException {
		// A pending delete cannot be undone by an update. A pending create stays a create, so the
		// row is still inserted; only an unchanged attachment becomes an update.
		if(dbOperation==OP_DELETED) {
			throw new JsonDBException(null,"Cannot update an attachment that is tagged as deleted");
		}
		if(dbOperation==OP_NOOP) {
			dbOperation = OP_UPDATED;
		}
		// Null content resets length to 0 and mime type to null; in every case mdate is refreshed.
		this.content = content;
		if(content!=null) {
			try {
				this.length = content.getLength();
				this.mimeType = content.getMimeType();
			} catch (IOException ex) {
				throw new JsonDBException(ex);
			}
		} else {
			this.length = 0L;
			this.mimeType = null;
		}
		this.data = data;
		this.mdate = _Utils.now();
	}
	
	/**
	 * Runs the pending SQL operation and resets dbOperation to OP_NOOP. Returns true only after a
	 * delete; a create, an update or no pending operation returns false.
	 */
	public boolean applyChanges(_AttachmentData data) throws JsonException {
		switch(dbOperation) {
			case OP_CREATED: {
				// binKey is replaced by the key returned from the insert; the data argument is
				// passed, not the field.
				binKey = _SqlAttachment.sqlCreateAttachment(this,data,content);
				dbOperation = OP_NOOP;
				content = null; // Force the reload for a further use
				break;
			}
			case OP_UPDATED: {
				binKey = _SqlAttachment.sqlUpdateAttachment(this,data,content);
				dbOperation = OP_NOOP;
				content = null; // Force the reload for a further use
				break;
			}
			case OP_DELETED: {
				// binKey keeps its old value after the delete.
				_SqlAttachment.sqlDeleteAttachment(this);
				dbOperation = OP_NOOP;
				content = null; // Force the reload for a further use
				return true;
			}
		}
		return false;
	}
}
