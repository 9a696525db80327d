package com.pelmerio.jsonstore.services.replication;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Replication handshake: answers the replica id, account and source it was asked about, with the
 * server's current time, so that a replicator can check the server answers before it starts.
 */
public class ReplicationCheckService extends AbstractJsonDBService {

	private String replicaId;
	private String account;
	private String source;

	/**
	 * These values are echoed back exactly as given. Nothing is looked up per request.
	 */
	public ReplicationCheckService(String replicaId, String account, String source) {
		this.replicaId = replicaId;
		this.account = account;
		this.source = source;
	}

	@Override
	public void service(HttpServiceContext context) {
		if(!context.isGet()) {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
		try {
			JsonObject o = new JsonObject();
			// The replica id goes out under the key "database".
			o.putString("database", replicaId);
			o.putString("account", account);
			o.putString("source", source);
			// The server's current time, in milliseconds since the epoch, taken when the request
			// is answered.
			o.putLong("date", System.currentTimeMillis());
			context.emitJson(o);
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
