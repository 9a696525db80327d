/*
 * Presents a document from the local database as a replication source document by forwarding each
 * getter to the wrapped DocumentImpl. The instance id comes from the document's database instance,
 * and both dates are returned as epoch milliseconds.
 */
package com.pelmerio.jsonstore.sql.impl.full.replication;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.pelmerio.jsonstore.sql.impl.full.AttachmentImpl;
import com.pelmerio.jsonstore.sql.impl.full.DocumentImpl;

public class RemoteSourceDocumentLocal extends ReplicationSourceDocument {

    /**
     * Every getter reads from this document when it is called; nothing is cached here.
     */
    private DocumentImpl document;
    
    public RemoteSourceDocumentLocal(DocumentImpl document) {
        this.document = document;
    }
    
    public DocumentImpl getDocument() {
        return document;
    }

    /**
     * Resolved through the document's database rather than the document, so it names the instance
     * the document was loaded from.
     */
    public String getInstId() throws JsonException {
        return document.getDatabase().getInstance().getId();
    }
    public String getStoreId() throws JsonException {
        return document.getStore().getId();
    }
    public String getUnid() throws JsonException {
        return document.getUnid();
    }
    public String getReplicaId() throws JsonException {
        return document.getReplicaId();
    }
    public int getSeqId() throws JsonException {
        return document.getSeqId();
    }
    public int getUpdateId() throws JsonException {
        return document.getUpdateId();
    }
    /**
     * getTime is called directly, so the document must supply a non-null date; the same holds for
     * the modification date.
     */
    public long getCreationDate() throws JsonException {
        return document.getCreationDate().getTime();
    }
    public String getCreationUser() throws JsonException {
        return document.getCreationUser();
    }
    public long getLastModificationDate() throws JsonException {
        return document.getLastModificationDate().getTime();
    }
    public String getLastModificationUser() throws JsonException {
        return document.getLastModificationUser();
    }
    public String getChanges() throws JsonException {
        return document.getChanges();
    }
    @Override
    public Object getJson() throws JsonException {
        return document.getJson();
    }
    @Override
    public AttachmentImpl[] getAttachments() throws JsonException {
        return document.getAttachments();
    }
}
