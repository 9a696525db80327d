package com.pelmerio.jsonstore.impexp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonGenerator;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.FastBufferedOutputStream;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.DocumentCollection;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.callback.DocumentHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Class that exports documents to a ZIP archive.
 */
public class JsonExport extends JsonImportExport {

	private ExportTarget target;
	private TaskProgress progress;
	private boolean compact;
	private boolean metadata;
	private boolean attachments;
	private boolean attachmentsMetadata;

	/**
	 * Interface used to export documents to define the zip file location.
	 */
	public interface ExportTarget {
		void startExport(JsonExport exp,Database database) throws JsonException;
		void endExport(JsonExport exp,Database database) throws JsonException;
	    void exportDocument(JsonExport exp,Document doc) throws JsonException;
	}
	
	/**
	 * Export target that store documents into a ZIP archive.
	 */
	public static abstract class ZipExportTarget implements ExportTarget {		
		private OutputStream os;
		private ZipOutputStream zipOs;
		private JsonExport exp;
		
		protected abstract OutputStream openStream() throws JsonException;
		protected abstract void closeStream(OutputStream os) throws JsonException;
	    
	    @Override
	    public void startExport(JsonExport exp,Database database) throws JsonException {
	    	this.exp = exp;
			os = openStream();
			// The ZIP stream wraps the target's stream, so both stay open until endExport runs,
			// and endExport always closes the underlying stream.
			zipOs = new ZipOutputStream(os);
	    }
	    
	    @Override
	    public void endExport(JsonExport exp,Database database) throws JsonException {
	    	try {
	    		// Write the manifest file
	    		try {
		    		// The manifest is written last, after every document entry, so it records the
		    		// database id and the time the export finished.
		    		ZipEntry e = new ZipEntry("manifest.json"); //$NON-NLS-1$
		    		zipOs.putNextEntry(e);
		    		JsonObject o = new JsonObject.LinkedMap();
		    		o.put("database", database.getId()); //$NON-NLS-1$
		    		o.put("date", DateTimeISO8601.formatISO8601(System.currentTimeMillis())); //$NON-NLS-1$
		    		JsonJavaFactory.instance.toJson(zipOs, o, false);
		    		zipOs.closeEntry();
	    		} catch(IOException ex) {
	    			throw new JsonDBException(ex,"Error while creating manifest file");
	    		}
		    	// Finish the ZIP stream
	    		try {
	    			// A failure to finish the ZIP, or to flush its end to the target's stream, is
	    			// reported as an error, since the file may be left truncated.
	    			zipOs.finish();
	    			zipOs.flush();
	    			zipOs = null;
	    		} catch(IOException e) {
	    			throw new JsonDBException(e,"Error while finishing the ZIP stream");
	    		}
	    	} finally {
		    	// This runs in a finally block so the underlying stream is closed even when the
		    	// manifest cannot be written.
		    	closeStream(os);
	    	}
	    }
	    
	    
	    @Override
	    public void exportDocument(JsonExport exp,Document doc) throws JsonException {
	    	try {
		    	String folderName = getFolderName(doc);
		    	exportJson(doc, folderName);
		    	if(exp.isAttachments()) {
		    		exportAttachments(doc, folderName);
		    	}
	    	} catch(IOException e) {
	    		throw new JsonException(e);
	    	}
	    }
	    
	    protected void exportJson(Document doc, String folderName) throws JsonException, IOException {
	    	// The JSON content file
			String zipEntry = PathUtil.concat(folderName, JSON_FILE_NAME, '/');
	    	exportJsonFile(zipEntry, doc.getLastModificationDate().getTime(), doc.getJson());
	    }
	    
	    protected void exportAttachments(Document doc, String folderName) throws JsonException, IOException {
	    	Attachment[] atts = doc.getAttachments();
	    	if(atts!=null) {
		    	for(int i=0; i<atts.length; i++) {
		    		exportAttachment(atts[i], folderName);
		    		if(exp.isAttachmentsMetadata()) {
		    			exportAttachmentMeta(atts[i],folderName);
		    		}
		    	}
	    	}
	    }
	    protected void exportAttachment(Attachment att, String folderName) throws JsonException, IOException {
	    	String zipEntry = PathUtil.concat(folderName, encodeFileName(att.getName()), '/');
	    	ZipEntry e = new ZipEntry(zipEntry);
	    	zipOs.putNextEntry(e);
	    	att.read(zipOs);
	    	zipOs.closeEntry();
	    }
	    
	    protected void exportAttachmentMeta(Attachment att, String folderName) throws JsonException, IOException {
	    	String zipEntry = PathUtil.concat(folderName, encodeFileName(att.getName())+ATTMETA_FILE_EXT, '/');
	    	JsonObject o = new JsonObject();
	    	o.put("mimeType", att.getMimeType());
	    	o.put("seqId", att.getSeqId());
    		exportJsonFile(zipEntry, att.getLastModificationDate().getTime(), o);
	    }
	    
	    
	    /**
	     * A null jsonData writes no entry at all, so a document with no JSON content has no
	     * content file in its folder.
	     */
	    protected void exportJsonFile(String docEntryName, long time, Object jsonData) throws JsonException, IOException {
	    	if(jsonData!=null) {
				ZipEntry e = new ZipEntry(docEntryName);
				e.setTime(time);
				zipOs.putNextEntry(e);
	    		// The writer is flushed but never closed, because closing it would also close the
	    		// shared ZIP stream.
	    		Writer w = new OutputStreamWriter(zipOs,StringUtil.UTF_8);
	    		JsonGenerator.toJson(JsonJavaFactory.instance, w, jsonData, exp.compact);
	    		w.flush();
				zipOs.closeEntry();
	    	}
	    }
	    
	    /**
	     * Both parts are encoded so the path always has exactly two segments. For example, store
	     * "a/b" becomes "a%2Fb", and its slash cannot split the folder name.
	     */
	    protected String getFolderName(Document doc) throws JsonException {
		    return encodeFileName(doc.getStore().getId())
		    		+'/'+encodeFileName(doc.getUnid());
	    }
	}
	
	public static class ZipFileTarget extends ZipExportTarget {
		private File file;
		
		public ZipFileTarget(File file) {
			this.file = file;
		}
		
		@Override
		protected OutputStream openStream() throws JsonException {
			try {
				return new FastBufferedOutputStream(new FileOutputStream(file));
			} catch (IOException ex) {
				throw new JsonException(ex);
			}
	    }
		
		@Override
		protected void closeStream(OutputStream os) throws JsonException {
			StreamUtil.close(os);
	    }
	}
	
	/**
	 * Construct a new {@link JsonExport} instance.
	 */
	public JsonExport(ExportTarget target) {
		this.target = target;
		// By default the export is compact and includes attachments, but it leaves out document
		// metadata and attachment metadata.
		this.compact = true;
		this.attachments = true;
	}
	
	/**
	 * Test whether documents will be exported in a more compact way (without line breaks and no indentation).
	 */
	public boolean isCompact() {
		return compact;
	}

	/**
	 * @param compact the compact to set
	 */
	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	/**
	 * Test whether documents will be exported with their internal metadata.
	 */
	public boolean isMetadata() {
		return metadata;
	}

	/**
	 * @param metadata the metadata to set
	 */
	public void setMetadata(boolean metadata) {
		this.metadata = metadata;
	}

	/**
	 * Test whether attachements should be exported.
	 */
	public boolean isAttachments() {
		return attachments;
	}

	/**
	 * @param attachments the attachments to set
	 */
	public void setAttachments(boolean attachments) {
		this.attachments = attachments;
	}

	/**
	 * Test whether metadata of attachements should be exported.
	 */
	public boolean isAttachmentsMetadata() {
		return attachmentsMetadata;
	}

	/**
	 * @param attachmentsMetadata the attachmentsMetadata to set
	 */
	public void setAttachmentsMetadata(boolean attachmentsMetadata) {
		this.attachmentsMetadata = attachmentsMetadata;
	}
	
	/**
	 * Return the progress object.
	 * @return the progress
	 */
	public TaskProgress getProgress() {
		return progress;
	}

	/**
	 * Set a progress object.
	 * @param progress the progress to set
	 */
	public void setProgress(TaskProgress progress) {
		this.progress = progress;
	}

	/**
	 * Export all documents of a database.
	 * @return the number of exported documents
	 */
	public int exportDocuments(Database database) throws JsonException {
    	return exportDocuments(database,database.openCursor());
	}

	/**
	 * Export the documents of a store.
	 * @return the number of exported documents
	 */
	public int exportDocuments(Store store) throws JsonException {
    	return exportDocuments(store.getDatabase(),store.openCursor());
	}

	/**
	 * Export a set of documents using a cursor.
	 * @return the number of exported documents
	 */
	public int exportDocuments(final Database database, DocumentCollection col) throws JsonException {
		// The progress is initialised and sized before the export starts. count() is only called
		// when progress is tracked, since counting may cost a full scan.
		if(progress!=null) {
			progress.init("Exporting documents", null);
		}
    	if(progress!=null) {
        	int estimated = col.count();
    		progress.beginTask(estimated,"Exporting documents");
    	}
    	
    	target.startExport(this,database);
    	try {
    		int options = 0;
        	if(isMetadata()) {
        		// Include the document metadata
        		options |= Document.DOCUMENT_METADATA;
        	}
        	int processed = col.findDocuments(options, new DocumentHandler() {
	    		int idx;
	    		@Override
	            public boolean handle(Document document) throws JsonException {
	    			// Cancellation is checked every 15 documents, at idx 0, 15, 30 and so on.
	    			// Throwing here aborts findDocuments, and endExport still runs from the
	    			// finally block.
	    			if(progress!=null && idx%15==0) {
		                boolean cancel = progress.updateTask(idx, null);
		                if(cancel) {
		                	throw new JsonDBException(null,"Export task cancelled");
		                }
	    			}
	    			exportDocument(idx++, document);
	                return true;
	            }
        	});
        	if(progress!=null) {
        		progress.endTask(processed,"Exported");
        	}
        	return processed;
    	} finally {
    		// This always runs, so the manifest is written and the stream closed even after a
    		// failure or cancellation, which can leave a partial archive.
    		target.endExport(this, database);
    	}
	}
	
	protected void exportDocument(int idx, Document doc) throws JsonException {
		target.exportDocument(this, doc);
	}
	
}
