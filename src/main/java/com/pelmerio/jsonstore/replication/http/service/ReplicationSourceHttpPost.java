/*
 * Exposes a POSTed request body as a replication source. The source id and input stream are given
 * at construction and handed out unchanged. createChangeCursor wraps that stream in a buffered
 * binary JSON deserializer and reads all changes from it. It ignores the date range and replica
 * id. loadDocument builds documents straight from the change entries the cursor produced, without
 * going back to the client. close is inherited and does nothing, so whoever supplied the stream
 * stays responsible for closing it.
 */
package com.pelmerio.jsonstore.replication.http.service;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.serialization.JsonBinaryDeserializer;
import com.pelmerio.commons.util.io.FastBufferedInputStream;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.http.ReplicationSourceDocumentHttp;
import com.pelmerio.jsonstore.replication.http.service.ReplicationSourceChangeCursorHttp.DataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.AbstractReplicationSource;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceChangeCursor;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ReplicationSourceHttpPost extends AbstractReplicationSource {
	private String sourceId;
	private InputStream is;

	public ReplicationSourceHttpPost(String sourceId, InputStream is) {
		this.sourceId = sourceId;
		this.is = is;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("Http, ").append(getSourceId()).toString();
	}
	
	@Override
	public JsonFactory getJsonFactory() throws JsonException {
		// JSON text inside entries is parsed with this shared Java-object factory, as the JSON
		// cursor does through getSource().
		return JsonJavaFactory.instance;
	}
	public Reader getReader() throws IOException {
		// Decodes the body as UTF-8 over the same stream the cursor reads.
		return new InputStreamReader(getInputStream(),"UTF-8");
	}
	public InputStream getInputStream() {
		return is;
	}
	

	@Override
	public String getSourceId() {
		return sourceId;
	}
	
	
	@Override
	public ReplicationSourceDocument loadDocument(DocumentDataChangeEntry entry) throws JsonException {
		// The cast requires an entry made by the HTTP change cursor; any other
		// DocumentDataChangeEntry subclass throws ClassCastException.
		DataChangeEntry e = (DataChangeEntry)entry;
		return new ReplicationSourceDocumentHttp(e);
	}


	@Override
	public ReplicationSourceChangeCursor createChangeCursor(ReplicationOptions options, long startDate, long endDate, String repId) throws JsonException {
		try {
			JsonBinaryDeserializer jsonDes = new JsonBinaryDeserializer(FastBufferedInputStream.get(getInputStream()));
			return new ReplicationSourceChangeCursorHttpBin(this, jsonDes, options);
		} catch(IOException ex) {
			// I/O failures while setting up the deserializer are rethrown as JsonDBException to
			// fit the JsonException signature.
			throw new JsonDBException(ex);
		}
	}
}
