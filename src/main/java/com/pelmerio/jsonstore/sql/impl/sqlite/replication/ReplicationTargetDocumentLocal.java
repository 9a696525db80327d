/*
 * Wraps a local DocumentImpl as a replication target document. It exposes the sequence and update
 * ids, the last modification time in epoch milliseconds and the attachments for comparison with
 * incoming changes. setJson copies a source document's JSON into the wrapped document. Reads are
 * delegated at call time.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite.replication;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetDocument;
import com.pelmerio.jsonstore.sql.impl.sqlite.AttachmentImpl;
import com.pelmerio.jsonstore.sql.impl.sqlite.DocumentImpl;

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

    public long getLastModificationDate() throws JsonException {
	    return document.getLastModificationDate().getTime();
	}

    /**
     * Replaces only the JSON of the wrapped document; nothing here saves it or touches
     * attachments.
     */
    public void setJson(ReplicationSourceDocument sourceDocument) throws JsonException {
	    document.setJson(sourceDocument.getJson());
    }
	
	@Override
    public AttachmentImpl[] getAttachments() throws JsonException {
	    return document.getAttachments();
    }
}
