/*
 * Shared base for cursors that read replication changes sent by an HTTP source, plus the value
 * types those cursors produce. A subclass decodes records into two fields: mainEntry, filled from
 * the stream header and later the footer, and nextObject, the entry last read, which getEntry
 * returns. Until a header has been read, the count and replication date report -1. Data entries
 * carry the document JSON and RemoteAttachment objects. A RemoteAttachment holds only what was
 * received in the stream, so it can be read, but every accessor that would reach a session, store,
 * database or document throws IllegalStateException.
 */
package com.pelmerio.jsonstore.replication.http.service;

import com.pelmerio.commons.buffers.ByteBuffer;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.io.WriterOutputStream;
import com.pelmerio.commons.util.io.content.ByteArrayContent;
import com.pelmerio.commons.util.io.content.ByteBufferContent;
import com.pelmerio.commons.util.io.content.EmptyContent;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.DocumentChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceChangeCursor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Date;

public abstract class ReplicationSourceChangeCursorHttp extends ReplicationSourceChangeCursor {

	/**
	 * Header values for one change stream. sourceId and count come from the header record, while
	 * replicationDate stays 0 until a subclass reads the footer and sets it.
	 */
	public static class MainEntry {
		String sourceId;
		int count;
		long replicationDate;
		
		public MainEntry(String sourceId, int count) {
			this.sourceId = sourceId;
			this.count = count;
		}
	}

	/**
	 * Adds the decoded JSON body and attachments to the base change entry. Both fields are public
	 * so ReplicationSourceDocumentHttp can read them directly.
	 */
	public static class DataChangeEntry extends DocumentDataChangeEntry {
		public Object json;
		public Attachment[] attachments;
		
		public DataChangeEntry( 
				// Document information
				boolean deleted, 
				boolean unreachable, 
				String  instId, 
				String  storeId, 
				String  unid, 
				String  replicaId, 
				int     seqId,
				int     updateId,
				long 	syncDate,
				long    creationDate,
				String  creationUser,
				long    lastModificationDate,
				String  lastModificationUser,
				String  changes,
				Object  json,
				Attachment[] attachments) {
			super(deleted,unreachable,instId,storeId,unid,replicaId,seqId,updateId,syncDate,creationDate,creationUser,lastModificationDate,lastModificationUser,changes);
			this.json = json;
			this.attachments = attachments;
		}
	}

	public static class UserChangeEntry extends DocumentUserChangeEntry {

		public UserChangeEntry( String  instId, 
				 String  storeId, 
				 String  unid, 
				 String  replicaId,
				 long    syncDate, 
				 long 	 mdate, 
				 String  userName, 
				 long    readTS, 
				 boolean read, 
				 long 	 rateTS, 
				 int	 rate, 
				 long    sharedTS, 
				 boolean shared) {
			super(instId, storeId, unid, replicaId, syncDate, mdate, userName, readTS, read, rateTS, rate, sharedTS, shared);
		}
	}
	
	/**
	 * Attachment whose content is held in memory. data is a byte[], a ByteBuffer, or null when no
	 * content was sent, and the content and stream accessors choose their behaviour by that type.
	 */
	public static class RemoteAttachment implements Attachment {
		public int seqId;
		public Date mdate;
		public String name;
		public long length;
		public String mimeType;
		public Object data;
	
		public RemoteAttachment(
				int seqId,
				Date mdate,
				String name,
				long length,
				String mimeType,
				byte[] data
				) {
			this.seqId = seqId;
			this.mdate = mdate;
			this.name = name;
			this.length = length;
			this.mimeType = mimeType;
			this.data = data;
		}

		/**
		 * The two constructors differ only in the declared type of data, so a null argument must
		 * be cast to pick one, as the binary cursor does.
		 */
		public RemoteAttachment(
				int seqId,
				Date mdate,
				String name,
				long length,
				String mimeType,
				ByteBuffer data
				) {
			this.seqId = seqId;
			this.mdate = mdate;
			this.name = name;
			this.length = length;
			this.mimeType = mimeType;
			this.data = data;
		}

		@Override
		public int getDbOperation() {
			return 0;
		}

		@Override
		public int getSeqId() {
			return seqId;
		}

		@Override
		public Date getLastModificationDate() throws JsonException {
			return mdate;
		}

		/**
		 * The tag is the name plus the modification time in hexadecimal milliseconds. For example,
		 * name a.txt with 255 ms gives a.txt-ff, so the tag changes when either value changes.
		 */
		@Override
		public String getETag() throws JsonException {
			return name+"-"+Long.toString(mdate.getTime(),16);
		}

		@Override
		public String getName() throws JsonException {
			return name;
		}

		@Override
		public long getLength() throws JsonException {
			return length;
		}

		@Override
		public String getMimeType() throws JsonException {
			return mimeType;
		}

		@Override
		public String getBinKey() throws JsonException {
			return null;
		}

		/**
		 * Copies the whole content to os and closes only the input stream it opened; os is left
		 * open for the caller.
		 */
		@Override
		public void read(OutputStream os) throws JsonException {
			try {
				InputStream is = getInputStream();
				try {
					StreamUtil.copyStream(is, os);
				} finally {
					StreamUtil.close(is);
				}
			} catch(IOException ex) {
				throw new JsonDBException(ex);
			}					
		}

		/**
		 * Null or other data yields an EmptyContent with the same MIME type rather than null,
		 * unlike getInputStream.
		 */
		@Override
		public Content getContent() throws JsonException {
			if(data instanceof byte[]) {
				return new ByteArrayContent((byte[])data,getMimeType());
			}
			if(data instanceof ByteBuffer) {
				return new ByteBufferContent((ByteBuffer)data,getMimeType());
			}
			return new EmptyContent(getMimeType());
		}

		/**
		 * This returns null when no content was received, so callers that may see content-less
		 * attachments must check for it.
		 */
		@Override
		public InputStream getInputStream() throws JsonException {
			if(data instanceof byte[]) {
				return new ByteArrayInputStream((byte[])data);
			}
			if(data instanceof ByteBuffer) {
				return ((ByteBuffer)data).getInputStream();
			}
			return null;
		}

		@Override
		public String readAsBase64() throws JsonException {
			throw new IllegalStateException();
		}

		@Override
		public String readAsString() throws JsonException {
			return readAsString(StringUtil.UTF_8);
		}

		@Override
		public String readAsString(String encoding) throws JsonException {
			return readAsString(StringUtil.getCharset(encoding));
		}

		/**
		 * The bytes are decoded through a WriterOutputStream into a StringWriter. The flush comes
		 * before toString so that bytes still held by the output stream are decoded into the
		 * result.
		 */
		@Override
		public String readAsString(Charset encoding) throws JsonException {
			StringWriter sw = new StringWriter();
			OutputStream os = new WriterOutputStream(sw,encoding);
			try {
				read(os);
				os.flush();
				return sw.toString();
			} catch(IOException ex) {
				throw new JsonDBException(ex);
			} finally {
				StreamUtil.close(os);
			}
		}

		@Override
		public Session getSession() {
			throw new IllegalStateException();
		}

		@Override
		public Database getDatabase() {
			throw new IllegalStateException();
		}

		@Override
		public Store getStore() {
			throw new IllegalStateException();
		}

		@Override
		public Document getDocument() {
			throw new IllegalStateException();
		}

		@Override
		public void update(Content content) throws JsonException {
			throw new IllegalStateException();
		}

		@Override
		public void deleteAttachment() throws JsonException {
			throw new IllegalStateException();
		}

		@Override
		public String getAttachmentUrl() throws JsonException {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * One zero-length array shared by every data entry that has no attachments.
	 */
	protected static RemoteAttachment[] EMPTY_ATTACHMENTS = new RemoteAttachment[]{};
	
	protected MainEntry mainEntry;	
	/**
	 * This holds the entry decoded by the latest next() that returned true; a next() that returns
	 * false leaves it unchanged.
	 */
	protected DocumentChangeEntry nextObject;



	public ReplicationSourceChangeCursorHttp(ReplicationSource source, ReplicationOptions options) throws JsonException {
		super(source,options);
	}
	
	/**
	 * The count is the sender's estimate from the header and is not checked against the entries
	 * actually read.
	 */
	@Override
	public int getEstimatedCount() throws JsonException {
		if(mainEntry!=null) {
			return mainEntry.count;
		}
		return -1;
	}

	@Override
	public int getProfiledEstimatedCount() throws JsonException {
		// No profiling
		return getEstimatedCount();
	}

	/**
	 * This returns 0, not -1, when a header was read but no footer has been parsed yet.
	 */
	@Override
	public long getSourceReplicationDate() throws JsonException {
        if(mainEntry!=null) {
        	return mainEntry.replicationDate;
        }
        return -1;
	}

	public MainEntry getMainEntry() throws JsonException {
		return this.mainEntry;
	}
	
	@Override
	public DocumentChangeEntry getEntry() throws JsonException {
		return nextObject;
	}
}
