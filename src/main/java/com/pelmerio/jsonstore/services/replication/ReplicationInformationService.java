/*
 * Answers a GET with the newest and oldest binary feed versions that the HTTP replicator factory
 * supports, so that a client can choose a version both sides handle. Any other method is refused.
 */
package com.pelmerio.jsonstore.services.replication;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.replication.BaseReplicator;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Answers the versions of the binary change feed this server reads and writes.
 */
public class ReplicationInformationService extends AbstractJsonDBService {

	@Override
	public void service(HttpServiceContext context) {
		if(!context.isGet()) {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
		try {
			JsonObject o = new JsonObject();
			// The two values come from the HTTP replicator factory's constants, so this answer
			// changes whenever those constants change.
			o.putInt("binaryVersion", BaseReplicator.ReplicatorHttpFactory.CURRENT_BINARY_STREAM_VERSION);
			o.putInt("minBinaryVersion", BaseReplicator.ReplicatorHttpFactory.MIN_BINARY_STREAM_VERSION);
			context.emitJson(o);
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
