/*
 * Abstract view of one document read from a replication source: its identity and change metadata,
 * its JSON and attachments, and optional root and descendant links for sources with document
 * hierarchies. ReplicationSourceChangeCursor loads it through the source's loadDocument, reads
 * getJson and getAttachments, and closes it in a finally block.
 */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Attachment;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

public abstract class ReplicationSourceDocument implements Closeable {

    /**
     * The default close releases nothing; the change cursor still closes each document it loads,
     * so implementations holding resources can override this.
     */
    @Override
    public void close() throws IOException {
    }

    public abstract String getInstId() throws JsonException;
    public abstract String getStoreId() throws JsonException;
    public abstract String getUnid() throws JsonException;
    public abstract String getReplicaId() throws JsonException;
    public abstract int getSeqId() throws JsonException;
    public abstract int getUpdateId() throws JsonException;
    public abstract long getCreationDate() throws JsonException;
    public abstract String getCreationUser() throws JsonException;
    public abstract long getLastModificationDate() throws JsonException;
    public abstract String getLastModificationUser() throws JsonException;
    public abstract String getChanges() throws JsonException;
    public abstract Object getJson() throws JsonException;
    public abstract Attachment[] getAttachments() throws JsonException;

    @Override
    public String toString() {
		// The identity getters can throw JsonException, so that exception's text is returned
		// instead, and toString never throws it into log messages.
		try {
			return StringUtil.format("InstId {0}, StoreId {1}, Unid {2}",getInstId(),getStoreId(),getUnid());
		} catch(JsonException ex) {
			return ex.toString();
		}
    }

    /**
     * Prints only the metadata to standard output; the JSON body and attachments are not printed.
     */
    public void dump() throws JsonException {
        System.out.println("Remote Document");
        System.out.println("    InstId=" + getInstId());
        System.out.println("    StoreId=" + getStoreId());
        System.out.println("    Unid=" + getUnid());
        System.out.println("    ReplicaId=" + getReplicaId());
        System.out.println("    SeqId=" + getSeqId());
        System.out.println("    UpdateId=" + getUpdateId());
        System.out.println("    CDate=" + getCreationDate());
        System.out.println("    CUser=" + getCreationUser());
        System.out.println("    MDate=" + getLastModificationDate());
        System.out.println("    MUser=" + getLastModificationUser());
        System.out.println("    Changes=" + getChanges());
    }
    
	/**
	 * Returns the document that is the root of this document's hierarchy.
	 * If that is the document itself, it returns the current document
	 * @return The root document.
	 * @throws JsonException 
	 */
	public ReplicationSourceDocument getRootDocument() throws JsonException {
		// By default every document is its own root; a source with hierarchies overrides this
		// together with getDescendantDocuments.
		return this;
		}
        
    public Collection<ReplicationSourceDocument> getDescendantDocuments() throws JsonException {
        // Default is empty for servers that do not support descendants
        return Collections.<ReplicationSourceDocument>emptyList();
    }
}
