package com.pelmerio.jsonstore.services.replication;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Answers where a push from a source starts: {startDate, repId}, the date of the last replication
 * from the source "sourceid" (with the profile "profile") and the replica id of the database.
 */
public class ReplicationDateService extends AbstractJsonDBService {

	private Database database;

	public ReplicationDateService(Database database) {
		this.database = database;
	}

	@Override
	public void service(HttpServiceContext context) {
		if(!context.isGet()) {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
		try {
			// Both parameters are passed to getReplicationDate exactly as read from the query
			// string.
			String sourceId = context.getQueryParameterString("sourceid");
			String profile = context.getQueryParameterString("profile");
			JsonObject o = new JsonObject();
			// The pushing side sends its changes from this date onward, per source and profile.
			o.putLong("startDate", database.getReplicationDate(sourceId, profile));
			// The replica id of this database is sent along with the date.
			o.putString("repId", database.getReplicaId());
			context.emitJson(o);
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
