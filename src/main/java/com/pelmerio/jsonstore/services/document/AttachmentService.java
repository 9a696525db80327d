/*
 * Serves one named attachment of one document: HEAD and GET return its bytes with download
 * headers, POST creates it, PUT replaces it and DELETE removes it. Each handler first loads the
 * document through loadDocument and checks whether the attachment exists, as the method requires.
 * Writes then save the document with SAVE_NOREAD before answering with a JSON null. The store,
 * document unid and attachment name are fixed at construction, so one instance addresses exactly
 * one attachment.
 */
package com.pelmerio.jsonstore.services.document;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.io.base64_libs.Base64OutputStream;
import com.pelmerio.commons.util.io.content.ByteBufferContent;
import com.pelmerio.commons.util.io.content.InputStreamContent;
import com.pelmerio.commons.util.io.mime.MIME;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * Service to manage an attachment.
 */
public class AttachmentService extends AbstractJsonDBService {
	
	private Database database;
	private Store store;
	private String unid;
	/**
	 * Attachment name as stored; it may carry prefixes ending in ^^ or ||, which are dropped from
	 * the download file name.
	 */
	private String name;
	
	
	public AttachmentService(Database database, Store store, String unid, String name) {
		this.database = database;
		this.store = store;
		this.unid = unid;
		this.name = name;
	}
	
	public Store getStore() {
		return store;
	}
	public Database getDatabase() {
	    return database;
	}
	
    @Override
    public void service(final HttpServiceContext context) {
    	// HEAD shares the GET path with content set to false, so the headers are computed the same
    	// way but no body is written.
    	if(context.isHead()) {
    		processGET(context,false);
		} else if(context.isGet()) {
    		processGET(context,true);
    	} else if(context.isPost()) {
    		processPOSTPUT(context,true);
    	} else if(context.isPut()) {
    		processPOSTPUT(context,false);
    	} else if(context.isDelete()) {
    		processDELETE(context);
    	} else {
    		throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
    	}
    }

    public void processGET(HttpServiceContext context, boolean content) {
    	try {
    		// Optional query parameter; when present it bypasses ETag handling and selects an
    		// encoded body.
    		String encode = context.getQueryParameterString("encode");
    		Document doc = loadDocument(true);
    		if(doc==null) {
    			throw HttpServiceError.errorNotFound(null, "Unknown document with id {0}", unid);
    		}
    		// Return the content of the attachment from the URL
    		if(!doc.attachmentExists(name)) {
    			throw HttpServiceError.errorNotFound(null, "Unknown attachment with id {0}, name {1}", unid, name);
    		}
    		Attachment att = doc.getAttachment(name);
    		
        		context.setResponseStatus(200);
           		context.emitNoCacheHeader();
    			
    			// Set the content-disposition first
    			String fName = name;
    			// Only the text after the first ^^, and then after the first ||, is kept. For
    			// example, "a^^b||report.pdf" becomes "b||report.pdf" and then "report.pdf".
    			int pos = fName.indexOf("^^");
    			if(pos>=0) {
    				fName = fName.substring(pos+"^^".length());
    			}
    			pos = fName.indexOf("||");
    			if(pos>=0) {
    				fName = fName.substring(pos+"||".length());
    			}
    			// The file name is URL encoded as UTF-8
    		    context.setResponseHeader("Content-Disposition", StringUtil.format("attachment; filename*=UTF-8''{0}",URLEncoder.encode(fName,"UTF-8").replace("+", "%20")));
    			
    			// With encode set, no ETag or Content-Type is emitted. On HEAD the encode value is
    			// not even checked, because the body branch is skipped.
    			if(StringUtil.isNotEmpty(encode)) {
    				if(content) {
	    				// Only if needed...
    					if(StringUtil.equals(encode, "base64")) {
    						// The base64 stream wraps the response stream, and only flush is
    						// called on it here.
    						OutputStream os = new Base64OutputStream(context.getOutputStream());
    						att.read(os);
    						os.flush();
    					} else {
    						throw new JsonDBException(null,"Unknown encode value {0}",encode);
    					}
    				}
    			} else {

    				// Finally use the etag
    				String eTag = att.getETag(); 
    				// When the request's ETag matches, nothing more is written here: no ETag
    				// header, content type or body.
    				if(!context.checkNotModifiedETag(eTag)) {
    					context.emitETagHeader(eTag);
    	    			String contentType = findContentType(att);
    	    			if(StringUtil.isNotEmpty(contentType)) {
    		    			context.setContentType(contentType);
    	    			}
				    	if(content) {
				    		// Only if needed
				    		OutputStream os = context.getOutputStream();
				    		att.read(os);
				    		os.flush();
				    	}
    				}
    			}
    	} catch(Exception ex) {
    		throw HttpServiceError.error500(ex);
    	}
    }
    
    /**
     * Return the Content-Type related to the given attachment.
     * @param att the attachment
     * @return the content type, or null if none can be found
     */
    protected String findContentType(Attachment att) throws JsonException {
    	
    		// Lookup order: the attachment's stored MIME type, then the unid read as a file path
    		// for the store with id _design, then the attachment name. For example, a design
    		// element with unid app.js and no stored type gets the type mapped from .js.
    		String contentType = att.getMimeType();
    		if(StringUtil.isNotEmpty(contentType)) {
    			return contentType;
    		}
    		if(StringUtil.equals(store.getId(),"_design")) {
    			// The unid contains the default filename for design elements
    			contentType = MIME.getMIMETypeFromFilePath(unid);
    			if(StringUtil.isNotEmpty(contentType)) {
    				return contentType;
    			}
    		}
    		// Else, use the name
    		contentType = MIME.getMIMETypeFromFilePath(name);
			if(StringUtil.isNotEmpty(contentType)) {
				return contentType;
			}
    	// All else failed
  		return null;
    }
    

    public void processPOSTPUT(HttpServiceContext context, boolean post) {
    	try {
    		Document doc = loadDocument(true);
    		if(doc==null) {
    			throw HttpServiceError.errorNotFound(null, "Unknown document with id {0}", unid);
    		}
    		// Look first if we have a content type
    		String mimeType = context.getContentType();
    		// An empty request Content-Type falls back to a guess from the extension of the
    		// attachment name.
    		if(StringUtil.isEmpty(mimeType)) {
    			// Else, use the name
    			mimeType = MIME.getMIMETypeFromFilePath(name);
    		}
    		
    		// Then create the streaming content for it
    		Content content=null;
    		String slen = context.getHeader("Content-Length");
    		// With a Content-Length header, the body is streamed with that declared length.
    		// Without one, it is read fully into a buffer and the request stream is closed right
    		// away.
    		if(StringUtil.isNotEmpty(slen)) {
    			content = new InputStreamContent(context.getInputStream(),Long.parseLong(slen),mimeType);
    		} else {
    			InputStream is = context.getInputStream();
    			try {
    				content = new ByteBufferContent(is,mimeType);
    			} finally {
    	    		StreamUtil.close(is);
    			}
    		}
    		
    		try {
	    		// POST requires the attachment to be absent and PUT requires it to be present; in
	    		// both cases the change is written by the save below.
	    		if(post) {
	    			// Create the attachment
	   				if(doc.attachmentExists(name)) {
	   	    			throw HttpServiceError.errorNotFound(null, "Attachment with id {0}, name {1} already exists", unid, name);
	    			}
	   				doc.createAttachment(name, content);
	    		} else {
	    			// Update the attachment
	   				if(!doc.attachmentExists(name)) {
	   	    			throw HttpServiceError.errorNotFound(null, "Unknown attachment with id {0}, name {1}", unid, name);
	   				}
	    			Attachment att = doc.getAttachment(name);
	   				att.update(content);
	    		}
	   			doc.save(Document.SAVE_NOREAD);
				context.emitNullJson(); // return null
    		} finally {
    	    	// The content wrapper is closed whether the save succeeds or an exception is
    	    	// thrown.
    	    	StreamUtil.close((Closeable)content);
    		}
    		
    		
    	} catch(IOException ex) {
    		throw HttpServiceError.error500(ex);
    	} catch(JsonException ex) {
    		throw HttpServiceError.error500(ex);
    	}
    }

    
    public void processDELETE(HttpServiceContext context) {
    	try {
    		Document doc = loadDocument(true);
    		if(doc==null) {
    			throw HttpServiceError.errorNotFound(null, "Unknown document with id {0}", unid);
    		}
			if(!doc.attachmentExists(name)) {
    			throw HttpServiceError.errorNotFound(null, "Unknown attachment with id {0}, name {1}", unid, name);
			}
			Attachment att = doc.getAttachment(name);
			// The removal is followed by a save of the whole document, as with POST and PUT.
			att.deleteAttachment();
    		
    		// And save it
   			doc.save(Document.SAVE_NOREAD);
    		
			context.emitNullJson(); // return null
    		
    	} catch(JsonException ex) {
    		throw HttpServiceError.error500(ex);
    	}
    }
    
    /**
     * Loads the document by unid with DOCUMENT_NULL always set, and callers test the result for
     * null. Every caller here passes true, which adds the no-read-mark and no-event flags. A
     * JsonException from the store becomes a not-found error instead of a server error.
     */
    private Document loadDocument(boolean noReadMarks) {
    	try {
    		int options = Document.DOCUMENT_NULL;
    		if(noReadMarks) {
    			options |= Document.DOCUMENT_NOREADMARK|Document.DOCUMENT_NOEVENT;
    		}
    		Document doc = getStore().loadDocument(unid,options);
    		return doc;
    	} catch(JsonException e) {
			throw HttpServiceError.errorNotFound(e, "Document is not available {0}", unid);
    	}
    }
}
