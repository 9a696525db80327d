/*
 * Abstract handle on a document in the replication target: it exposes version fields, receives
 * content from a source document through setJson, and lists its attachments; close does nothing
 * unless overridden.
 */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Attachment;

import java.io.Closeable;
import java.io.IOException;

public abstract class ReplicationTargetDocument implements Closeable {

    @Override
    public void close() throws IOException {
    }
    
    public abstract int getSeqId() throws JsonException;
    public abstract int getUpdateId() throws JsonException;
    public abstract long getLastModificationDate() throws JsonException;

    public abstract void setJson(ReplicationSourceDocument sourceDoc) throws JsonException;
	public abstract Attachment[] getAttachments() throws JsonException;
}
