/*
 * Streams a replication source's changes to a consumer as one feed. The feed is either JSON text
 * (writeJsonFeed) or a binary serializer stream (writeSerializedFeed). Subclasses supply the
 * cursor through getEstimatedCount, next and getEntry, and this class drives it: a header record,
 * one record per data or user entry, then a footer or a cancellation record. A data entry that is
 * neither deleted nor unreachable has its document loaded from the source, and its JSON and
 * attachments are converted. Conversion failures are logged and the document skipped, unless their
 * cause chain holds an IOException or CancelProcessingException, which ends the feed with a
 * cancellation record.
 */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.buffers.ByteBlockBuffer;
import com.pelmerio.commons.buffers.ByteBuffer;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.Query;
import com.pelmerio.commons.json.serialization.JsonBinarySerializer;
import com.pelmerio.commons.json.serialization.JsonWriterText;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.CancelProcessingException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Base64Util;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.commons.util.profiler.ProfilerAggregator;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.query.SqlQueryParser;
import com.pelmerio.jsonstore.replication.ReplicationOptions;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Source Change Cursor is responsible to scan the document changes between the source and the target.
 * Scan is done by estimating the number of entries, and then by iterating on each entry.
 */
public abstract class ReplicationSourceChangeCursor implements Closeable {
	/**
	 * Name of the profiler block opened by getProfiledEstimatedCount; the block is labelled with
	 * this cursor's toString, which is the source's toString.
	 */
	public static final String profilerGetEstimnatedCount = "Replicator.GetEstimatedCount";
	/**
	 * Record type codes, written first in every record of both feed formats so a reader can
	 * dispatch on them: header, data entry, user entry, then footer on normal completion or
	 * cancelled.
	 */
	public static final int ENTRY_HEADER = 1;
	public static final int ENTRY_DATA = 2;
	public static final int ENTRY_USER = 3;
	public static final int ENTRY_FOOTER = 98;
	public static final int ENTRY_CANCELLED = 99;
	/**
	 * Written before every data and user record in the JSON feed but not before the header or
	 * footer, so a reader can split entries out of the text stream.
	 */
	public static final String DELIMITER = "/*__DOC__*/";
	
	private ReplicationSource source;
	private ReplicationOptions options;
	private Query query;
	
	/**
	 * Filled in by the write methods: count is only ever incremented here, once per data or user
	 * entry fetched, and cancelled decides whether the feed ends with a footer or a cancellation
	 * record.
	 */
	public static class WriteResult {
		public boolean cancelled;
		public int count;
	}

    public ReplicationSourceChangeCursor(ReplicationSource source, ReplicationOptions options) throws JsonException {
    	this.source = source;
    	this.options = options;
        // With no profile or an empty select formula, query stays null; a formula that fails to
        // parse makes the constructor throw JsonException.
        if(options.getProfile() != null) {
        	String sQuery = options.getProfile().getSelectFormula();
        	if(StringUtil.isNotEmpty(sQuery)) {
        		this.query = SqlQueryParser.instance.parse(sQuery);
        	}
        }
    }
    
	@Override
	public String toString() {
		return source.toString();
	}
    
	public ReplicationSource getSource() {
		return source;
	}
	
	public ReplicationOptions getReplicationOptions() {
		return options;
	}
	public Query getQuery() {
		return query;
	}


    @Override
    public abstract void close() throws IOException;


    /**
     * Must be called before anything else
     * @return the estimated count of changed documents
     * @throws JsonException
     */
    public abstract int getEstimatedCount() throws JsonException;
    
    /**
     * returns the source replication date where all changes are saved.
     */
    public abstract long getSourceReplicationDate() throws JsonException;
	
    /**
     * Moves to the next document
     * @return false if the next document does not exist
     * @throws JsonException
     */
    public abstract boolean next() throws JsonException;
    
    /**
     * Get document info for this cursor.
     * @return the entry
     * @throws JsonException
     */
    public abstract DocumentChangeEntry getEntry() throws JsonException;
    
	/**
     * Call {@link #getEstimatedCount()}, with profiling when enabled.
	 */
    public int getProfiledEstimatedCount() throws JsonException {
		// The block is ended in finally, so the timing is recorded even when getEstimatedCount
		// throws.
		if(Profiler.isEnabled()) {
			ProfilerAggregator agg = Profiler.startProfileBlock(profilerGetEstimnatedCount, toString());
			long ts = Profiler.getCurrentTime();
			try {
				return getEstimatedCount();
			} finally {
				Profiler.endProfileBlock(agg, ts);
			}					
		} else {
			return getEstimatedCount();
		}
	}

	/**
	 * Write the changes as JSON document into the provided writer
	 */
	public void writeJsonFeed(WriteResult wr, JsonWriterText jw, int estimated, String sourceId, long replicationDate, ReplicationOptions options) throws IOException, JsonException {

		// Progress and the profile limit come from the options argument, not from the options
		// field set at construction.
		TaskProgress progress = options.getReplicationProgress();
		int processed = 0;
		
		// Use the max document limit as defined by the profile
		// null profile in embedded mode
		int maxEntries = options.getProfile() != null ? options.getProfile().getMaxEntries() : 0;
		
		{
			// The header is written before any cursor call and carries the estimate, which can
			// exceed the records that follow when maxEntries, skipped documents or cancellation
			// cut the feed short.
			jw.startObject();
			jw.outIntProperty("type",ENTRY_HEADER);
			jw.outStringProperty("sourceId", sourceId);
			jw.outIntProperty("count", estimated);
			jw.endObject();
		}
		
		// With an estimate of zero, next() is never called and the feed is just a header and a
		// footer.
		if(estimated>0) {
			DocumentChangeEntry entry = null;
			try {
				while(next()) {
					// The limit is checked after next() has already advanced; with maxEntries 2,
					// entries one and two are written, and the third next() returning true
					// triggers the break. Zero or less means no limit.
					if(maxEntries>0 && processed>=maxEntries) {
						break;
					}
					// processed counts every entry the cursor yields, including any that are
					// neither data nor user entries and so write nothing; it is the value reported
					// to progress.
					processed++;
                    entry = getEntry();
                    if(entry instanceof DocumentDataChangeEntry) {
                    	wr.count++;
                        DocumentDataChangeEntry e = (DocumentDataChangeEntry)entry;                        
                        jw.out(DELIMITER);
                        writeJsonFeedData(jw, e);
                		jw.nl();                        
                    } else if(entry instanceof DocumentUserChangeEntry) {
                    	wr.count++;
                        DocumentUserChangeEntry e = (DocumentUserChangeEntry)entry; 
                        jw.out(DELIMITER);
                        writeJsonFeedUser(jw,e);
                		jw.nl();  
                    }
                    // A true return from updateTask asks for cancellation; the loop stops only
                    // after the current entry has been fully written.
                    if(progress!=null && progress.updateTask(processed,null)) {
                    	wr.cancelled = true;
                    	break;
                    }
                }
			} catch (CancelReplicationException ex) {
				// The exception object reaches the log only in development mode, otherwise just
				// the message; entry is null when the cancel arrives before the first getEntry
				// returns.
				CancelReplicationException logged = Platform.isDevelopment() ? ex : null;
				if (entry == null)
					Platform.log(logged, "Received CancelReplicationException; stopping in-progress replication");
				else
					Platform.log(logged, "Received CancelReplicationException processing entry {0}; stopping in-progress replication", entry);
				wr.cancelled = true;
			}
		}
		
		{
			jw.startObject();
			// A cancelled feed ends with type 99 alone, so no replicationDate is sent for that
			// run.
			if (!wr.cancelled) {
				jw.outIntProperty("type",ENTRY_FOOTER);
				jw.outLongProperty("replicationDate", replicationDate);
			} else {
				jw.outIntProperty("type",ENTRY_CANCELLED);
			}
			jw.endObject();
			jw.flush();
		}		
	}


	// =====================================================================
	// Json Feed
	// =====================================================================

	protected void writeJsonFeedData(JsonWriterText jw, DocumentDataChangeEntry entry) throws IOException, JsonException, CancelReplicationException {
		if(entry.deleted || entry.unreachable) {
			jw.startObject();
			_writeJsonEntryBasics(jw,entry);
			jw.endObject();
		} else {
			ReplicationSourceDocument doc = getSource().loadDocument(entry); // TODO manage exception if doc does not exist
			try {
				try {
					// Any exception from here on, from JSON conversion or attachment content, goes
					// to cancelOrLogException, which either rethrows it as
					// CancelReplicationException to stop the feed or logs it and skips the
					// document.
					Object jsonObject = doc.getJson();
					if(jsonObject!=null) {
                        Attachment[] atts = doc.getAttachments();
                        try {
                            // Attachment metadata and the JSON text are both produced before
                            // startObject, so a failure in either is caught before any part of
                            // this entry's object has been written.
                            AttachmentData[] attachmentData = toAttachmentData( doc,atts);
                            String jsonText = getSource().getJsonFactory().toJson(jsonObject);
                    		jw.startObject();
                    		_writeJsonEntryBasics(jw,entry);
    						jw.outStringProperty("json",jsonText);
    						// A null or empty attachment array leaves out the attachments property
    						// entirely.
    						if(attachmentData!=null && attachmentData.length>0) {
    							jw.startProperty("attachments");
    							jw.startArray();
    							for(int i=0; i<attachmentData.length; i++) {
    								AttachmentData att = attachmentData[i];
    								jw.startArrayItem();
    								{ 
    									jw.startObject();
    									jw.outStringProperty("name",att.name);
    									jw.outStringProperty("mimeType",att.mimeType);
    									jw.outLongProperty("length",att.length);
    									jw.outIntProperty("seqId",att.seqId);
    									jw.outLongProperty("mdate",att.modTime);
    									// The content is a Base64 string written raw between
    									// quotes; when shouldEmitAttachmentContent returns false
    									// the content property is absent and only metadata is
    									// sent.
    									if(shouldEmitAttachmentContent(att.att)) {
        									InputStream is = att.att.getInputStream();
        									try {
        										jw.startProperty("content");
        										jw.out('"');
        										outBase64(jw,is);
        										jw.out('"');
    											jw.endProperty();									
        									} finally {
        										StreamUtil.close(is);
        									}
    									}
    									jw.endObject();										
    								}
    								jw.endArrayItem();										
    							}
    							jw.endArray();
    							jw.endProperty();
    						}
    						jw.endObject();
                        } finally {
                            // Attachments are closed only after the object is written, since their
                            // content streams are read while writing.
                            StreamUtil.close(atts);
                        }
                    } else {
                        // Nothing is written for this entry here, though writeJsonFeed has already
                        // written the delimiter and will add a newline.
                        Platform.log("Skipped unconvertible document for entry {0}", entry);
                    }
                } catch(Exception ex) {
                    // We can discard some document that cannot be converted
                    cancelOrLogException(ex, entry);
                }
			} finally {
				StreamUtil.close(doc);
			}
		}
	}
	
	/**
	 * Shared metadata of a data record, written inside the caller's object: alone for deleted or
	 * unreachable entries, and just before the json property for live ones.
	 */
	protected void _writeJsonEntryBasics(JsonWriterText jw, DocumentDataChangeEntry entry) throws IOException {
		jw.outIntProperty("type",ENTRY_DATA);
		jw.outBooleanProperty("deleted",entry.deleted);
		jw.outBooleanProperty("unreachable",entry.unreachable);
		jw.outStringProperty("instId",entry.instId);
		jw.outStringProperty("storeId",entry.storeId);
		jw.outStringProperty("unid",entry.unid);
		jw.outStringProperty("replicaId",entry.replicaId);
		jw.outIntProperty("seqId",entry.seqId);
		jw.outIntProperty("updateId",entry.updateId);
		jw.outLongProperty("sdate",entry.syncDate);
		jw.outLongProperty("cdate",entry.creationDate);
		jw.outStringProperty("cuser",entry.creationUser);
		jw.outLongProperty("mdate",entry.lastModificationDate);
		jw.outStringProperty("muser",entry.lastModificationUser);
		jw.outStringProperty("changes",entry.changes);
	}
	
	protected void writeJsonFeedUser(JsonWriterText jw, DocumentUserChangeEntry entry) throws IOException, JsonException {
		jw.startObject();
		jw.outIntProperty("type",ENTRY_USER);
		jw.outStringProperty("instId",entry.instId);
		jw.outStringProperty("storeId",entry.storeId);
		jw.outStringProperty("unid",entry.unid);
		jw.outStringProperty("replicaId",entry.replicaId);
		jw.outLongProperty("sdate",entry.syncDate);
		jw.outLongProperty("mdate",entry.mdate);
		jw.outStringProperty("userName",entry.userName);
		jw.outLongProperty("readTS",entry.readTS);
		jw.outBooleanProperty("read",entry.read);
		jw.outLongProperty("rateTS",entry.rateTS);
		jw.outIntProperty("rate",entry.rate);
		jw.outLongProperty("sharedTS",entry.sharedTS);
		jw.outBooleanProperty("shared",entry.shared);
		jw.endObject();
	}
	
	/**
	 * The whole attachment is copied into a memory buffer before encoding, so memory use grows
	 * with attachment size; the caller adds the surrounding quotes.
	 */
	private static void outBase64(JsonWriterText jw, InputStream is) throws IOException {
		ByteBuffer b = new ByteBlockBuffer();
		b.copyFrom(is);
		jw.out(Base64Util.encodeBase64(b));
	}
	
	// =====================================================================
	// Serialized Feed
	// =====================================================================

	public void writeSerializedFeed(WriteResult wr, JsonBinarySerializer sw, int estimated, String sourceId, long replicationDate, ReplicationOptions options) throws IOException, JsonException {
		// Same flow as writeJsonFeed, but records follow one another in the binary stream with no
		// delimiter, so a reader relies on each record's leading type code and fixed field order.
		TaskProgress progress = options.getReplicationProgress();
		int processed = 0;
		
		// Use the max document limit as defined by the profile
		// null profile in embedded mode
		int maxEntries = options.getProfile() != null ? options.getProfile().getMaxEntries() : 0;
		
		{
			// Header record: type, source id, then the estimated count.
			sw.writeInt(ENTRY_HEADER);
			sw.writeString(sourceId);
			sw.writeInt(estimated);
		}
		
		if(estimated>0) {
			DocumentChangeEntry entry = null;
			try {
				while(next()) {
					if(maxEntries>0 && processed>=maxEntries) {
						break;
					}
					processed++;
	                entry = getEntry();
	                if(entry instanceof DocumentDataChangeEntry) {
	                	wr.count++;
	                    DocumentDataChangeEntry e = (DocumentDataChangeEntry)entry;
	                    writeSerializedFeedData(sw, e);
	                } else if(entry instanceof DocumentUserChangeEntry) {
	                	wr.count++;
	                    DocumentUserChangeEntry e = (DocumentUserChangeEntry)entry; 
	                    writeSerializedFeedUser(sw,e);
	                }
	                if(progress!=null && progress.updateTask(processed,null)) {
	                	wr.cancelled = true;
	                	break;
	                }
	            }
			} catch (CancelReplicationException ex) {
				if (Platform.isDevelopment()) {
					if (entry == null)
						Platform.log(ex, "Received CancelReplicationException; stopping in-progress replication");
					else
						Platform.log(ex, "Received CancelReplicationException processing entry {0}; stopping in-progress replication", entry);
				} else {
					if (entry == null)
						Platform.log("Received CancelReplicationException; stopping in-progress replication");
					else
						Platform.log("Received CancelReplicationException processing entry {0}; stopping in-progress replication", entry);
				}
				wr.cancelled = true;
			}
		}
		
		// The footer is the type followed by replicationDate as a long; a cancelled feed ends with
		// the type alone.
		if (!wr.cancelled) {
			sw.writeInt(ENTRY_FOOTER);
			sw.writeLong(replicationDate);
		} else {
			sw.writeInt(ENTRY_CANCELLED);
		}
     
		sw.flush();
	}

	protected void writeSerializedFeedData(JsonBinarySerializer jw, DocumentDataChangeEntry entry) throws IOException, JsonException, CancelReplicationException {
		// A deleted or unreachable record ends after its basics; for a live document the JSON, an
		// attachment count and the attachments follow, so a reader checks the two flags to know
		// whether more fields come.
		if(entry.deleted || entry.unreachable) {
			_writeSerializedEntryBasics(jw,entry);
		} else {
			ReplicationSourceDocument doc = getSource().loadDocument(entry); // TODO manage exception if doc does not exist
			try {
				try {
					Object jsonObject = doc.getJson();
					if(jsonObject!=null) {
                        Attachment[] atts = doc.getAttachments();
                        try {
                            AttachmentData[] attachmentData = toAttachmentData(doc, atts);
                    		_writeSerializedEntryBasics(jw,entry);
    						jw.writeJson(jsonObject);
    						// A null attachment array is written as a count of 0, so a count
    						// always follows the JSON.
    						jw.writeInt(attachmentData!=null ? attachmentData.length : 0);
    						if(attachmentData!=null) {
    							for(int i=0; i<attachmentData.length; i++) {
    								AttachmentData att = attachmentData[i];
    								jw.writeString(att.name);
    								// Per attachment: name, mime type, length, seqId and
    								// modification time, then a boolean telling whether binary
    								// content follows.
    								jw.writeName(att.mimeType);
    								jw.writeLong(att.length);
    								jw.writeInt(att.seqId);
    								jw.writeLong(att.modTime);
    								if(shouldEmitAttachmentContent(att.att)) {
    									jw.writeBoolean(true);
    									// Content goes through the serializer's binary stream,
    									// which is closed after att.read has written it and before
    									// the next value.
    									OutputStream os = jw.getBinaryOutputStream();
    									att.att.read(os);
    									os.close();
    								} else {
    									jw.writeBoolean(false);
    								}
    							}
    						}
                        } finally {
                            StreamUtil.close(atts);
                        }
                    } else {
                        // Nothing at all is written for this entry, so the binary stream moves
                        // straight on to the next record.
                        Platform.log("Skipped unconvertible document for entry {0}", entry);
                    }
                } catch(Exception ex) {
                    // We can discard some document that cannot be converted
                    cancelOrLogException(ex, entry);
                }
			} finally {
				StreamUtil.close(doc);
			}
		}
	}
	
	/**
	 * Field order, and the choice of writeName or writeString for each field, fixes the binary
	 * layout a reader must follow; the fields match those of _writeJsonEntryBasics.
	 */
	protected void _writeSerializedEntryBasics(JsonBinarySerializer jw, DocumentDataChangeEntry entry) throws IOException {
		jw.writeInt(ENTRY_DATA);
		jw.writeBoolean(entry.deleted);
		jw.writeBoolean(entry.unreachable);
		jw.writeName(entry.instId);
		jw.writeName(entry.storeId);
		jw.writeString(entry.unid);
		jw.writeName(entry.replicaId);
		jw.writeInt(entry.seqId);
		jw.writeInt(entry.updateId);
		jw.writeLong(entry.syncDate);
		jw.writeLong(entry.creationDate);
		jw.writeName(entry.creationUser);
		jw.writeLong(entry.lastModificationDate);
		jw.writeName(entry.lastModificationUser);
		jw.writeString(entry.changes);
	}
	
	/**
	 * Same fields in the same order as writeJsonFeedUser.
	 */
	protected void writeSerializedFeedUser(JsonBinarySerializer jw, DocumentUserChangeEntry entry) throws IOException, JsonException {
		jw.writeInt(ENTRY_USER);
		jw.writeName(entry.instId);
		jw.writeName(entry.storeId);
		jw.writeString(entry.unid);
		jw.writeName(entry.replicaId);
		jw.writeLong(entry.syncDate);
		jw.writeLong(entry.mdate);
		jw.writeString(entry.userName);
		jw.writeLong(entry.readTS);
		jw.writeBoolean(entry.read);
		jw.writeLong(entry.rateTS);
		jw.writeInt(entry.rate);
		jw.writeLong(entry.sharedTS);
		jw.writeBoolean(entry.shared);
	}

	// =====================================================================
	// Attachment serialization
	// =====================================================================
	
	/**
	 * Indicates whether the content of the specific attachment should be included in the
	 * serialized feed
	 * @param att the attachment to examine
	 * @return {@code true} if the attachment's content should be included; {@code false}
	 * if its metadata should be included but not its content
	 */
	protected boolean shouldEmitAttachmentContent(Attachment att) {
		// By default every attachment's content is sent; an override returning false sends
		// metadata only, with a false flag in the binary feed and no content property in JSON.
		return true;
	}
	
	/**
	 * <p>If the provided exception is a cancellation exception, this method throws a {@link CancelReplicationException}.
	 * Otherwise, it logs the message.</p>
	 *  
	 * @param t the exception to process
	 * @param entry the entry being serialized
	 * @throws CancelReplicationException if the input {@link Throwable} indicates that the replication process should be cancelled
	 */
	protected void cancelOrLogException(Throwable t, DocumentDataChangeEntry entry) throws CancelReplicationException {
		// For example, a JsonException caused by an IOException is found as a cancellation cause;
		// the new CancelReplicationException wraps t itself, not the cause that was found.
		Throwable cause = findCancellationCause(t);
		if(cause != null) {
			throw new CancelReplicationException(t);
		} else {
			// We issue a warning, because we cannot replicate this document
			if (Platform.isDevelopment()) {
				// Development mode logs the exception with its stack; otherwise the exception is
				// only formatted into the message.
				Platform.log(t, "Encountered exception when converting document for entry {0}", entry);
			} else {
				Platform.log("Encountered exception when converting document for entry {0}: {1}", entry, t); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Walks t and then each getCause link; the first IOException or CancelProcessingException is
	 * returned, and null means none is in the chain, including when t is null.
	 */
	private Throwable findCancellationCause(Throwable t) {
		Throwable cause = t;
		while(cause != null) {
			if(cause instanceof IOException || cause instanceof CancelProcessingException) {
				return cause;
			}
			cause = cause.getCause();
		}
		return null;
	}

	// =====================================================================
	// Attachment Utilities
	// =====================================================================

	private static class AttachmentData {
		/**
		 * Metadata is read once up front, so a failing getter surfaces in toAttachmentData, which
		 * drops just that attachment.
		 */
		final String name;
		final String mimeType;
		final long length;
		final int seqId;
		final long modTime;
		final Attachment att;
		
		AttachmentData(Attachment att) throws JsonException {
			this.name = att.getName();
			this.mimeType = att.getMimeType();
			this.length = att.getLength();
			this.seqId = att.getSeqId();
			// A null modification date throws here, and toAttachmentData then skips the
			// attachment.
			this.modTime = att.getLastModificationDate().getTime();
			this.att = att;
		}
	}
	
	/**
	 * Returns null for a null array, or else an array that can be shorter than atts: attachments
	 * whose metadata cannot be read are logged with the document's unid and left out, while the
	 * callers still close every original in atts.
	 */
	private AttachmentData[] toAttachmentData(ReplicationSourceDocument doc, Attachment[] atts) throws JsonException {
		if(atts==null) {
			return null;
		}
		List<AttachmentData> result = new ArrayList<AttachmentData>();
		for(int i=0; i<atts.length; i++) {
			try {
				result.add(new AttachmentData(atts[i]));
			} catch(Exception ex) {
				Platform.log(ex, "Skipping attachment in document {0} due to exception during processing.", doc.getUnid());
			}
		}
		return result.toArray(new AttachmentData[result.size()]);		
	}
}
