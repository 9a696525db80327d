package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.jsonstore.replication.ReplicationOptions;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closeable, so callers are expected to close a source after use.
 */
public interface ReplicationSource extends Closeable {

    void setTrace(boolean trace);
    
    @Override
    public void close() throws IOException;

    public JsonFactory getJsonFactory() throws JsonException;

	/**
	 * Returns the unique Id associated with that replication source.
	 * 
	 * <p>
	 * This Id is used to track the replication entries for that source
	 * on the target replica.
	 * </p>
	 */
	public String getSourceId() throws JsonException;

	/**
	 * Load a source document, defined by a change entry.
	 * <p>
     * This is used when the replication data entry says the document is
     * new or needs to be updated. We need access to the full document to 
     * get all the information that is missing. 
	 * </p> 
	 */
	public ReplicationSourceDocument loadDocument(DocumentDataChangeEntry dccEntry) throws JsonException;

	/**
	 * Create a change cursor, which goes through the entries to process.
	 */
	public ReplicationSourceChangeCursor createChangeCursor(ReplicationOptions options, long fromDate, long untilDate, String lastRepId) throws JsonException;
	
}
