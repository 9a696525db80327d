/*
 * Applies a stream of replication changes, sent as a POST body, to the database and reports what
 * happened as JSON. The required profilejson query parameter builds the ReplicationOptions, and an
 * optional committhreshold overrides the threshold. The buffered body goes to a Replicator that
 * subclasses supply through createReplicator, together with the sourceid parameter. The pull
 * result counters are then written as one flat JSON object. The input stream is closed whether the
 * pull succeeds or fails, and JSON or I/O failures become HTTP 500 errors.
 */
package com.pelmerio.jsonstore.services.replication;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.FastBufferedInputStream;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.ReplicationProfile;
import com.pelmerio.jsonstore.replication.ReplicationResult;
import com.pelmerio.jsonstore.replication.Replicator;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

import java.io.IOException;
import java.io.InputStream;

/**
 * This service is responsible to apply a set of changes to a Pelmerio database.
 */
public abstract class ReplicationUpdateService extends AbstractJsonDBService {
	public static final String DELIMITER = "/*__DOC__*/";
	
	public ReplicationUpdateService() {
	}
	
	@Override
	public void service(HttpServiceContext context) {
		// Only POST carries a body to replicate, so every other method is rejected before any
		// parameter is read.
		if(context.isPost()) {
			processPOST(context);
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
	
	public void processPOST(HttpServiceContext context) {
		try {
			// Now apply the list of operations on the delta data
			boolean trace = isTrace(context);
			// The source id is passed to createReplicator as read; unlike the profile, it gets no
			// emptiness check here.
			String sourceId = context.getQueryParameterString("sourceid");
			String pjson = context.getQueryParameterString("profilejson");
			// The profile is the one required input, so a null or empty value fails with a 400
			// before the body stream is opened.
			if(StringUtil.isEmpty(pjson)) {
				throw HttpServiceError.errorBadRequest("The JSON profile is not provided");
			}
			ReplicationProfile profile = ReplicationProfile.fromJson(pjson);
			ReplicationOptions options = new ReplicationOptions(profile);
			int commitThreshold = context.getQueryParameterInt("committhreshold");
			// Only a positive value overrides the threshold that ReplicationOptions took from the
			// profile, so 0 or a negative number keeps that threshold.
			if(commitThreshold>0) {
				options.setCommitThreshold(commitThreshold);
			}

			// The wrapped stream is the one given to the replicator and later closed, so
			// everything reads the request body through this buffer.
			InputStream is = FastBufferedInputStream.get(context.getInputStream());
			try {
				Replicator replicator = createReplicator(sourceId, is);
				if(trace) {
					// Tracing is only switched on, never off, so the replicator's own default
					// applies when the request does not ask for it.
					replicator.setTrace(true);
				}
				// The pull consumes the stream and applies the changes under the options, and the
				// returned counters are the only data echoed back to the client.
				ReplicationResult result = replicator.pull(options);
				
				JsonWriter jw = context.getJsonWriter();
				jw.startObject();
					jw.outIntProperty("estimated", result.getEstimated());
					jw.outIntProperty("processed", result.getProcessed());
					jw.outIntProperty("noop", result.getNoop());
					jw.outIntProperty("created", result.getCreated());
					jw.outIntProperty("updated", result.getUpdated());
					jw.outIntProperty("deleted", result.getDeleted());
					jw.outIntProperty("unreachable", result.getUnreachable());
					jw.outIntProperty("conflicts", result.getConflicts());
					jw.outIntProperty("userProcessed", result.getUserProcessed());
					jw.outIntProperty("userUpdated", result.getUserUpdated());
					jw.outIntProperty("userNoop", result.getUserNoop());
					jw.outLongProperty("startTime", result.getStartTime());
					jw.outLongProperty("endTime", result.getEndTime());
					jw.outLongProperty("syncDate", result.getReplicationDate());
					jw.outBooleanProperty("cancelled", result.isCancelled());
				jw.endObject();
				// Flushing pushes the buffered JSON to the response while the input stream is
				// still open; the finally block closes it afterwards.
				jw.flush();
				
			} finally {
				StreamUtil.close(is);
			}
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		} catch(IOException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
	
	/**
	 * Subclasses decide how the body stream is interpreted and which source it is attributed to; a
	 * JsonException thrown here becomes a 500 error.
	 */
	protected abstract Replicator createReplicator(String sourceId, InputStream is) throws JsonException;
}
