package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.extensions.ReplicationEvents;
import com.pelmerio.jsonstore.replication.ReplicationOptions;

import java.io.Closeable;
import java.io.IOException;

/**
 * Destination side of a replication. close() must be called after use.
 */
public interface ReplicationTarget extends Closeable {

    @Override
    @SuppressWarnings("unusable-by-js")
    void close() throws IOException; //Must be called at the end of the usage

    void setTrace(boolean b);

    @SuppressWarnings("unusable-by-js")
    ReplicationTarget[] createClones(int count) throws JsonException;

	/**
	 * Transaction control for writes made through this target. abortTransaction discards what
	 * startTransaction opened.
	 */
	void startTransaction() throws JsonException;
    void commitTransaction() throws JsonException;
    void commitIntermediate() throws JsonException;
    void endTransaction() throws JsonException;
    @SuppressWarnings("unusable-by-js")
    void abortTransaction() throws JsonException;
    
    // =======================================================================
    // Replication Date
    // =======================================================================

    String getReplicationId() throws JsonException;
    /**
     * Replication dates are kept per source replica id and replication profile, and the getter
     * and setter take them in the same order.
     */
    long getReplicationDate(String sourceId, String profile) throws JsonException;
    @SuppressWarnings("unusable-by-js")
    void setReplicationDate(String sourceId, String profile, long repDate) throws JsonException;


    // =======================================================================
    // Document Change cursor
    // =======================================================================
    
    @SuppressWarnings("unusable-by-js")
    ReplicationTargetChangeCursor createChangeCursor(ReplicationOptions replicationOptions) throws JsonException;


    // =======================================================================
    // Document access
    // =======================================================================
    
    @SuppressWarnings("unusable-by-js")
    ReplicationTargetDocument newDocument(ReplicationSourceDocument sourcedDoc, DocumentDataChangeEntry entry) throws JsonException;
    /**
     * Both lookups receive the source document and its change entry, so implementations can use
     * either.
     */
    @SuppressWarnings("unusable-by-js")
    ReplicationTargetDocument loadDocument(ReplicationSourceDocument sourcedDoc, DocumentDataChangeEntry entry) throws JsonException;
    
    /**
     * Saves the specified document, plus any descendant documents that have been added to the session's
     * save queue.
     * 
     * <p>Note that this method is also responsible for loading a document's descendants before
     * the first save. These are removed from the queue, but will be re-saved if there are changes.</p>
     * 
     * 	@param targetDoc the document to save
     * 	@param entry the metadata to update on the entry once this document is successfully saved
     */
    @SuppressWarnings("unusable-by-js")
    void saveDocument(ReplicationTargetDocument targetDoc, _DocumentData entry) throws JsonException;
    
    /**
     * Unlike eraseDocument, deleteDocument also receives _DocumentData for the target's
     * bookkeeping.
     */
    @SuppressWarnings("unusable-by-js")
    void deleteDocument(String instId, String storeId,  String unid, _DocumentData data) throws JsonException;
    @SuppressWarnings("unusable-by-js")
    void eraseDocument(String instId, String storeId, String unid) throws JsonException;
    
    
    // =======================================================================
    // Document Attachments
    // =======================================================================
    
    @SuppressWarnings("unusable-by-js")
    Attachment newDocumentAttachment(ReplicationTargetDocument targetDoc, String attName, Content content, _AttachmentData data) throws JsonException;
    /**
     * Takes the existing Attachment, not the owning document. The new sequence id comes from
     * _AttachmentData.
     */
    @SuppressWarnings("unusable-by-js")
    void updateDocumentAttachment(Attachment att, Content content, _AttachmentData data) throws JsonException;
    @SuppressWarnings("unusable-by-js")
    void deleteDocumentAttachment(Attachment att) throws JsonException;

    // =======================================================================
    // Insert End
    // =======================================================================
    
    @SuppressWarnings("unusable-by-js")
    void eraseAllDocuments(String[] storeIds, long before) throws JsonException;
    /**
     * Applies one user record, the kind the source writes as ENTRY_USER.
     */
    @SuppressWarnings("unusable-by-js")
    void updateUserData(DocumentUserChangeEntry entry) throws JsonException;

    
    // =======================================================================
    // Replication events
    // =======================================================================
    
    /**
     * Finds the {@link ReplicationEvents} extension for the specified store.
     * 
     * <p>If this method is called from {@link ReplicationEvents#abort(boolean)}, then
     * it returns {@code null}.</p>
     * 
     * @param storeId the id of the store whose extension to return
     * @return the matching extension or {@code null} if no such extension exists or
     * if {@link ReplicationEvents#abort(boolean)} is currently running.
     */
    @SuppressWarnings("unusable-by-js")
    ReplicationEvents findEventHandler(String storeId) throws JsonException;
}
