/*
 * Represents one attachment of a document together with the change still to be applied to it on
 * save, which is kept in _dbOperation. Its bytes come from the in-memory _content when one is
 * held, and otherwise they are downloaded through the document's HTTP store client. Every read
 * path funnels through read(OutputStream), and the other readers buffer the whole attachment
 * before converting it. Calls to update and deleteAttachment change the pending operation and the
 * local content, and the attachment itself is not written until the document is saved.
 */
package com.pelmerio.jsonstore.http;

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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Date;

public class AttachmentImpl implements Attachment {

    /**
     * Owning document; the session, database, store and HTTP client are all reached through it.
     */
    DocumentImpl    _doc;
    int             _seqid;
    Date            _mdate;
    String          _name;
    long            _length;
    String          _mimeType;
    
    /**
     * Pending change; delete takes precedence, and update refuses to run once it is set.
     */
    int             _dbOperation;   // one of the OP_* values
    Content         _content;    // For after the save operations or in memory attachments
    
    @Override
    public SessionImpl getSession() throws JsonException {
        return _doc._store._database._session;
    }

    @Override
    public DatabaseImpl getDatabase() throws JsonException {
        return _doc._store._database;
    }

    @Override
    public StoreImpl getStore() throws JsonException {
        return _doc._store;
    }

    @Override
    public DocumentImpl getDocument() throws JsonException {
        return _doc;
    }

    public int getSeqId() throws JsonException {
        return _seqid;
    }

    public Date getLastModificationDate() throws JsonException {
        return _mdate;
    }

    public String getETag() throws JsonException {
        // Builds the tag from the name plus the modification time in hex milliseconds, for example
        // "a.txt" at 255 ms gives "a.txt-ff". It needs _mdate, which only the existing-attachment
        // constructor sets.
        return _name+"-"+Long.toString(_mdate.getTime(),16);
    }

    public String getName() throws JsonException {
        return _name;
    }

    public long getLength() throws JsonException {
        return _length;
    }

    public String getMimeType() throws JsonException {
        return _mimeType;
    }

    public String getBinKey() throws JsonException {
        // This implementation never exposes a binary key.
        return null;
    }

    public void update(Content content) throws JsonException {
        // if we have to delete it, this has precedence over the create/update
        if(_dbOperation==OP_DELETED) {
            throw new JSONHttpDBException(null,"Cannot update an attachment that is tagged as deleted");
        }
        // Otherwise, this is an update
        if(_dbOperation==OP_NOOP) {
            // Only an untouched attachment becomes an update; a pending create stays a create
            // so the attachment is still inserted on save.
            _dbOperation = OP_UPDATED;
        }
        _content = content; // For later...
        // A null content clears the size and type, so the attachment reads as empty until new
        // content is supplied.
        if (content!=null) {
            try{
                _length = content.getLength();
                _mimeType = content.getMimeType();
            } catch (IOException ex) {throw new JsonDBException(ex);}
        } else {
            _length = 0;
            _mimeType = null;
        }
    }

    public void deleteAttachment() throws JsonException {
        _dbOperation = OP_DELETED;
        // Dropping the content means a later read no longer sees local bytes and falls back to the
        // server copy.
        _content = null; // No need to upload it...
    }
    
    public void read(OutputStream os) throws JsonException {
        // Local content wins over the server, so pending created or updated bytes are what callers
        // read before save.
        if(_content!=null) {
            try{_content.copyTo(os);}catch(IOException ex) {throw new JsonDBException(ex);}
            return;
        }
        // The database, store, document unid and attachment name identify the server copy.
        getHttpStoreClient().readAttachment(_doc._store._database._name, _doc._store._name, _doc._unid, _name, os);
    }

    public Content getContent() throws JsonException {
        if(_content!=null) {
            return _content;
        }

        // The downloaded bytes are not stored in _content, so each call fetches the attachment
        // again.
        ByteBuffer bos = new ByteBlockBuffer();
        read(bos.getOutputStream());
        return new ByteBufferContent(bos,getMimeType());
    }

    public InputStream getInputStream() throws JsonException {
        if(_content!=null) {
            try{
                return _content.createInputStream();
            }catch(IOException ex) {throw new JsonDBException(ex);}
        }
        ByteBuffer bos = new ByteBlockBuffer();
        read(bos.getOutputStream());
        return bos.getInputStream();
    }

    
    
    public String readAsBase64() throws JsonException {
        ByteBuffer b = new ByteBlockBuffer();
        // Buffers the full attachment in memory before encoding it; this works the same for local
        // and remote content.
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
        // The length is only an initial capacity hint for the writer.
        StringWriter sw = new StringWriter((int)getLength());
        OutputStream os = new WriterOutputStream(sw,encoding);
        try {
            read(os);
            // Flushing makes the converting stream push its decoded characters into the writer
            // before it is read.
            os.flush();
            return sw.toString();
        } catch(IOException ex) {
            throw new JSONHttpDBException(ex);
        } finally {
            // Closing in finally releases the stream even when the read throws.
            StreamUtil.close(os);
        }
    }

    public String getAttachmentUrl() throws JsonException {
        UrlBuilder b = getSession().getUrlBuilder();
        // Returns null when the session has no URL builder.
        return b!=null ? b.getAttachmentUrl(getDatabase().getId(), getStore().getId(), getDocument().getUnid(), getName(),getDatabase().getInstance().getId()) : null;
    }

    // Constructor for new attachment
    AttachmentImpl(DocumentImpl doc, String name, Content content) throws JsonException {
        // Content must be non-null here because its length and type are read at once; the sequence
        // id and date stay unset.
        _doc = doc;
        _name = name;
        try{
            _length = content.getLength();
            _mimeType = content.getMimeType();
        } catch(IOException ex) {throw new JsonDBException(ex);}
        _dbOperation = OP_CREATED;
        _content = content;
    }

    // Constructor from existing attachments
    AttachmentImpl(DocumentImpl doc, int seqid, Date mdate, String name, long length, String mimeType, Content content) {
        // Leaves _dbOperation at its int default because an existing attachment has no pending
        // change.
        _doc = doc;
        _seqid = seqid;
        _mdate = mdate;
        _name = name;
        _length = length;
        _mimeType = mimeType;
        _content = content;
    }
    
    
    
    HttpStoreClient getHttpStoreClient() throws JsonException {
        return _doc.getHttpStoreClient();
    }
    
    public int getDbOperation() {
        return _dbOperation;
    }
}
