/*
 * Adapts a change entry received over HTTP to the ReplicationSourceDocument interface, so
 * replication code reads a remote document the same way as any other source document. Each getter
 * reads the matching public field of the wrapped entry at call time, so nothing is copied or
 * checked, and later changes to those fields show through.
 */
package com.pelmerio.jsonstore.replication.http;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.replication.http.service.ReplicationSourceChangeCursorHttp;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;

public class ReplicationSourceDocumentHttp extends ReplicationSourceDocument {

	/**
	 * Set only by the constructor, this holds the metadata, JSON body and attachments the change
	 * cursor already decoded from the stream.
	 */
	private ReplicationSourceChangeCursorHttp.DataChangeEntry documentEntry; 
	
	public ReplicationSourceDocumentHttp(ReplicationSourceChangeCursorHttp.DataChangeEntry documentEntry) {
		this.documentEntry = documentEntry;
	}
	
	public ReplicationSourceChangeCursorHttp.DataChangeEntry getDocumentEntry() {
		return documentEntry;
	}
	
	@Override
	public String getInstId() throws JsonException {
		return documentEntry.instId;
	}

	@Override
	public String getStoreId() throws JsonException {
		return documentEntry.storeId;
	}

	@Override
	public String getUnid() throws JsonException {
		return documentEntry.unid;
	}

	@Override
	public String getReplicaId() throws JsonException {
		return documentEntry.replicaId;
	}

	@Override
	public int getSeqId() throws JsonException {
		return documentEntry.seqId;
	}

	@Override
	public int getUpdateId() throws JsonException {
		return documentEntry.updateId;
	}

	@Override
	public long getCreationDate() throws JsonException {
		return documentEntry.creationDate;
	}

	@Override
	public String getCreationUser() throws JsonException {
		return documentEntry.creationUser;
	}

	@Override
	public long getLastModificationDate() throws JsonException {
		return documentEntry.lastModificationDate;
	}

	@Override
	public String getLastModificationUser() throws JsonException {
		return documentEntry.lastModificationUser;
	}

	@Override
	public String getChanges() throws JsonException {
		return documentEntry.changes;
	}

	/**
	 * This is null for entries the binary cursor read as deleted or unreachable, since no JSON
	 * body is sent for those.
	 */
	@Override
	public Object getJson() throws JsonException {
		return documentEntry.json;
	}

	/**
	 * This returns the entry's own array, which the binary cursor sets to one shared empty array
	 * when a document has no attachments.
	 */
	@Override
	public Attachment[] getAttachments() throws JsonException {
		return documentEntry.attachments;
	}
}
