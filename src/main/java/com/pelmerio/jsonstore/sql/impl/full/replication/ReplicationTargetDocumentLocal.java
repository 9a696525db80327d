/*
 * Wraps a local DocumentImpl as the document that replication writes to, exposing its sequence id,
 * update id and modification date. setJson copies an incoming source document's JSON into it.
 */
package com.pelmerio.jsonstore.sql.impl.full.replication;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetDocument;
import com.pelmerio.jsonstore.sql.impl.full.AttachmentImpl;
import com.pelmerio.jsonstore.sql.impl.full.DocumentImpl;

public class ReplicationTargetDocumentLocal extends ReplicationTargetDocument {

    private DocumentImpl document;
    
    public ReplicationTargetDocumentLocal(DocumentImpl document) {
        this.document = document;
    }
    
    public DocumentImpl getDocument() {
        return document;
    }

    public int getSeqId() throws JsonException {
        return document.getSeqId();
    }

    public int getUpdateId() throws JsonException {
        return document.getUpdateId();
    }
    
    /**
     * getTime is called directly, so the wrapped document must have a non-null modification date.
     */
    public long getLastModificationDate() throws JsonException {
        return document.getLastModificationDate().getTime();
    }

    public void setJson(ReplicationSourceDocument sourceDocument) throws JsonException {
        // Only the JSON is copied; this method does not touch the source document's attachments.
        document.setJson(sourceDocument.getJson());
    }

    @Override
    public AttachmentImpl[] getAttachments() throws JsonException {
        return document.getAttachments();
    }
}
