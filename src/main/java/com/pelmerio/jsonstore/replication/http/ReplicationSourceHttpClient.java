/*
 * Replication source that reads changes from a remote database over HTTP. createChangeCursor turns
 * the options and the date, replica and instance filters into query parameters and issues one
 * request on the listchanges resource. It wraps the response stream in a binary JSON deserializer
 * and hands it to ReplicationSourceChangeCursorHttpBin, whose close() closes that deserializer.
 * Documents are not fetched again afterwards: loadDocument only wraps an entry the cursor has
 * already decoded.
 */
package com.pelmerio.jsonstore.replication.http;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.serialization.JsonBinaryDeserializer;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.FastBufferedInputStream;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.ReplicationProfile;
import com.pelmerio.jsonstore.replication.http.service.ReplicationSourceChangeCursorHttp;
import com.pelmerio.jsonstore.replication.http.service.ReplicationSourceChangeCursorHttpBin;
import com.pelmerio.jsonstore.replication.impl.AbstractReplicationSource;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceChangeCursor;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ReplicationSourceHttpClient extends AbstractReplicationSource {
	public static final boolean FORCE_BINARY = true;
	
	private HttpClient httpClient;
	private String sourceDb;
	private String instanceName;
	
	public ReplicationSourceHttpClient(HttpClient httpClient, String sourceDb, String instanceName) {
		this.httpClient = httpClient;
		this.sourceDb = sourceDb;
		this.instanceName = instanceName;
	}
		
	@Override
	public String toString() {
		return StringUtil.format("Remote Http database {0}",getSourceDb());		
	}

	@Override
	public JsonFactory getJsonFactory() throws JsonException {
		return JsonJavaFactory.instance;
	}
	
	public HttpClient getHttpClient() {
		return httpClient;
	}

	public String getSourceDb() {
		return sourceDb;
	}

	/**
	 * For example, client base URL B and source database orders give the id B/databases/orders.
	 */
	@Override
	public String getSourceId() {
		// The source id is built from the http client base URL
		return getHttpClient().getBaseUrl()+"/databases/"+getSourceDb();
	}

	@Override
	public ReplicationSourceDocument loadDocument(DocumentDataChangeEntry entry) throws JsonException {
		// The cast is unchecked, so the entry must come from an HTTP change cursor; any other
		// DocumentDataChangeEntry subclass raises ClassCastException.
		ReplicationSourceChangeCursorHttp.DataChangeEntry e = (ReplicationSourceChangeCursorHttp.DataChangeEntry)entry;
		return new ReplicationSourceDocumentHttp(e);
	}

	@Override
	public ReplicationSourceChangeCursor createChangeCursor(ReplicationOptions options, long startDate, long endDate, String repId) throws JsonException {
		try {
			HttpClient client = getHttpClient();
			Map<String,Object> queryString = HttpClient.queryString();
	        // A date of zero or below means no bound and is left out of the query, as are an empty
	        // replica id, an empty profile JSON and an empty instance name.
	        if(startDate>0) {
	    		queryString.put("startdate", startDate);            	
	        }
	        if(endDate>0) {
	    		queryString.put("enddate", endDate);            	
	        }
	        if(StringUtil.isNotEmpty(repId)) {
	            queryString.put("repid", repId);   
	        }
			String jsonProfile = ReplicationProfile.toJson(options.getProfile());
			if(StringUtil.isNotEmpty(jsonProfile)) {
                queryString.put("profilejson", jsonProfile);   
			}
			if(StringUtil.isNotEmpty(instanceName)) {
                queryString.put("instance", instanceName);   				
			}
			// When this source is tracing, it asks the server to trace as well.
			if(isTrace()) {
				queryString.put("trace", true);				
			}
			// The path segments give databases/<sourceDb>/replication/listchanges relative to the
			// client's base URL. The stream is not closed here because the returned cursor reads
			// it record by record.
			InputStream is = client.getAsInputStream(new String[]{"databases",getSourceDb(),"replication","listchanges"}, queryString);
			JsonBinaryDeserializer jsonDes = new JsonBinaryDeserializer(JsonJavaFactory.instance,FastBufferedInputStream.get(is),null,1);
			// The cursor constructor already reads the first record, so a broken stream can fail
			// here rather than on the caller's first next().
			return new ReplicationSourceChangeCursorHttpBin(this, jsonDes, options);
		} catch(IOException ex) {
			throw new JsonDBException(ex,"Error while connecting to the source server using HTTP");
		}
	}
}
