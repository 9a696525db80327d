/*
 * Streams a database's changes to a pulling replicator. On GET it builds replication options from
 * the optional "profilejson" profile, opens a source over the local database, and opens a change
 * cursor for the "startdate" to "enddate" window and the replica "repid". It then writes the
 * cursor's feed, version 1 of the binary serializer, straight to the response stream. The cursor
 * is closed before the source, and both are closed on every path. JSON and I/O failures both
 * become 500 errors.
 */
package com.pelmerio.jsonstore.services.replication;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.serialization.JsonBinarySerializer;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.replication.BaseReplicator;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.ReplicationProfile;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceChangeCursor;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Streams the changes of the database between "startdate" and "enddate" (for the replica "repid"
 * and the profile "profilejson") as the binary feed (version 1) a pulling replicator reads.
 */
public class ReplicationChangesListService extends AbstractJsonDBService {

	private Database database;

	public ReplicationChangesListService(Database database) {
		this.database = database;
	}

	@Override
	public void service(HttpServiceContext context) {
		if(!context.isGet()) {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
		try {
			String pjson = context.getQueryParameterString("profilejson");
			// An empty or missing "profilejson" falls back to a default profile, so the options
			// are always built.
			ReplicationProfile profile = StringUtil.isNotEmpty(pjson) ? ReplicationProfile.fromJson(pjson) : new ReplicationProfile();
			ReplicationOptions options = new ReplicationOptions(profile);
			// Missing "startdate" or "enddate" come back as whatever getQueryParameterLong gives
			// for an absent parameter, and they go to the cursor unchanged.
			long startDate = context.getQueryParameterLong("startdate");
			long endDate = context.getQueryParameterLong("enddate");
			ReplicationSource source = new BaseReplicator.ReplicatorLocalDatabaseFactory(database).createReplicationSource();
			try {
				ReplicationSourceChangeCursor cursor = source.createChangeCursor(options, startDate, endDate, context.getQueryParameterString("repid"));
				try {
					// The estimate is taken before the status and content type are set, so a
					// failure here is raised before anything is written.
					int estimated = cursor.getProfiledEstimatedCount();
					context.setResponseStatus(200);
					context.setContentType("application/octet-stream");
					OutputStream os = context.getOutputStream();
					JsonBinarySerializer ser = new JsonBinarySerializer(os, 1);
					// The end of the window the cursor read, where the next pull starts
					long replicationDate = cursor.getSourceReplicationDate();
					cursor.writeSerializedFeed(new ReplicationSourceChangeCursor.WriteResult(), ser, estimated, source.getSourceId(), replicationDate, options);
					// The flush pushes the serializer's buffered bytes to the response before the
					// cursor and the source are closed.
					ser.flush();
				} finally {
					// The inner finally closes the cursor first; the outer one then closes the
					// source it came from.
					cursor.close();
				}
			} finally {
				source.close();
			}
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		} catch(IOException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
