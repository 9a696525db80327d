/*
 * Replicator factory that turns a source id and a POSTed input stream into a
 * ReplicationSourceHttpPost. Every createReplicationSource call passes the same stream, so sources
 * made by one factory share a single body.
 */
package com.pelmerio.jsonstore.replication.http.service;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.replication.BaseReplicator;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;

import java.io.InputStream;

public class ReplicatorHttpPostFactory implements BaseReplicator.ReplicatorFactory {
	private String sourceId;
	private InputStream is;

	public ReplicatorHttpPostFactory(String sourceId, InputStream is) {
		this.sourceId = sourceId;
		this.is = is;
	}
	
	public String getSourceId() {
		return sourceId;
	}

	public InputStream getInputStream() {
		return is;
	}
	
	@Override
	public void setProperty(String propName, Object value) {
		// Ignore that for now
	}

	@Override
	public ReplicationSource createReplicationSource() throws JsonException {
		return new ReplicationSourceHttpPost(getSourceId(), getInputStream());
	}
}
