/*
 * Pushes local changes to a remote database over HTTP for one phase. A run restores per-phase
 * state from the holder and resolves the start date and replication id from the state, then the
 * options, then a GET to the remote date endpoint for whatever is still missing. It opens a change
 * cursor on the source and, unless nothing needs sending, streams the cursor's binary feed in one
 * POST to the update endpoint. Counters from the JSON reply fill the returned result, and the
 * stored state advances only when the push was not cancelled.
 */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.serialization.JsonBinarySerializer;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.replication.BaseReplicator;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.ReplicationProfile;
import com.pelmerio.jsonstore.replication.ReplicationResult;
import com.pelmerio.jsonstore.replication.Replicator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * A {@link ReplicationEngine} implementation that replicates over HTTP to a remote database.
 * <p>
 * This class updates the indicated remote database using the Pelmerio HTTP API.
 * </p> 
 */
public class ReplicationEngineHttp extends ReplicationEngine {
	/**
	 * Per-phase state kept in the holder between runs: the remote replication id and the date the
	 * next push starts from, where 0 means not yet known.
	 */
	protected static class RemoteInfo {
		public String remoteRepId;
		public long pushStartDate;
	}
	
	/**
	 * Supplies the HTTP client, the database name used in both endpoint paths and the optional
	 * instance name.
	 */
	private BaseReplicator.ReplicatorHttpFactory targetFactory;
	/**
	 * Creates a fresh source for each run, which the replicator then wraps.
	 */
	private BaseReplicator.ReplicatorFactory sourceFactory;
	
	public ReplicationEngineHttp(BaseReplicator replicator, BaseReplicator.ReplicatorHttpFactory targetFactory, BaseReplicator.ReplicatorFactory sourceFactory, ReplicationOptions options) throws JsonException {
		super(replicator,options);
		this.targetFactory = targetFactory;
		this.sourceFactory = sourceFactory;
	}

	/* (non-Javadoc)
	 * @see com.pelmerio.jsonstore.replication.impl.ReplicationEngine#runReplication(com.pelmerio.jsonstore.replication.impl.ReplicationEngine.Phase, com.pelmerio.jsonstore.replication.Replicator.StateHolder)
	 */
	@Override
    public ReplicationResult runReplication(Phase phase, Replicator.StateHolder stateHolder) throws JsonException {
	    ReplicationOptions options = getOptions();

        // Load the state, if needed
        RemoteInfo remoteInfo = null;
        if(stateHolder!=null) {
            // Entries are keyed by the phase name ("PULL" or "PUSH"), so each phase keeps its own
            // dates, and a value of another type there causes a ClassCastException. The new
            // RemoteInfo goes into the map at once, so later changes to it are kept without
            // putting it back.
            remoteInfo = (RemoteInfo)stateHolder.getState().get(phase.name());
            if(remoteInfo==null) {
                remoteInfo = new RemoteInfo();
                stateHolder.getState().put(phase.name(),remoteInfo);
            }
        }
        
        // The progress object we will use to fill
        TaskProgress progress = options.getReplicationProgress();
        if(progress!=null) {
            progress.notify("Pushing the changes to the remote database");
        }
        
        // Create a new replication source
        ReplicationSource source = getReplicator().wrapSource(sourceFactory.createReplicationSource());
        
        // Create the results object we will update
        ReplicationResult results = new ReplicationResult();
        results.setStartTime(System.currentTimeMillis());
        try {
    		HttpClient httpClient = targetFactory.getHttpClient();
    		
    		String sourceId = source.getSourceId();
    		// Example: a stored pushStartDate of 1000 with an options start date of 0 gives 1000,
    		// while an options start date of 5000 overrides it to 5000. Without a holder the base
    		// is 0.
    		long startDate = remoteInfo!=null ? remoteInfo.pushStartDate : 0;
            // The starting date may be specifically defined in the options
            if(options.getStartDate()!=0) {
                startDate = options.getStartDate();
            }
            long endDate = options.getEndDate();
    		String repId = remoteInfo!=null ? remoteInfo.remoteRepId : null;
    		
            // One GET fills only what is still missing: with a start date from the options but no
            // stored id, only repId is taken from the reply. When both come from the state, no
            // request is made.
            if(startDate==0 || StringUtil.isEmpty(repId)) {
                Map<String,Object> queryString = HttpClient.queryString();
                queryString.put("sourceid", sourceId);
                // Add the profile name, if any
                String profile = options.getProfileName();
                if(StringUtil.isNotEmpty(profile)) {
                    queryString.put("profile", profile);
                }
                if(StringUtil.isNotEmpty(targetFactory.getInstanceName())) {
                    queryString.put("instance", targetFactory.getInstanceName());
                }
                // The request goes to databases/{getSourceDb()}/replication/date with the source
                // id, plus the profile name and instance when present.
                JsonObject dateInfo = (JsonObject)httpClient.getAsJson(new String[]{"databases",targetFactory.getSourceDb(),"replication","date"}, queryString);
                if(startDate==0) {
                    startDate = dateInfo.getLong("startDate");
                }
                if(StringUtil.isEmpty(repId)) {
                    repId = dateInfo.getString("repId");
                }
            }
            
            // Create a cursor on change entries
            ReplicationSourceChangeCursor cursor = source.createChangeCursor(options, startDate, endDate, repId);
            // And run
            try {
                // Estimate the number of records to push
                if (progress != null) {
                    progress.notify("Estimating the number of changes");
                }
                
                // Compute the estimation and apply the max entries into account
                int maxEntries = options.getProfile().getMaxEntries();
                // The estimate is timed because the early exit below depends on how long it took.
                long timeEst = System.currentTimeMillis();
                int estimated = cursor.getProfiledEstimatedCount();
                long timeEnd = System.currentTimeMillis()-timeEst;
                // A max of 0 or less means no cap; for example, 3000 estimated with a max of 1000
                // gives 1000. The capped value goes both to the progress task and to the feed
                // writer.
                if(maxEntries>0) {
                    estimated = Math.min(estimated, maxEntries);
                }
                // Make a "final" copy to use in the closure
                final int estimatedCopy = estimated;

                // Skips the POST only when the estimate is 0, a positive start date is known and
                // estimating took under 500 ms. For example, 0 changes found in 120 ms from date
                // 1000 returns at once. The state is left untouched, and the finally blocks still
                // close the cursor and set the end time.
                if(estimated==0 && startDate>0 && timeEnd<500) { 
                    // Nothing to do, just exit
                    return results;
                }
                
                // Stays 0 if the POST fails, so the progress task ends reporting 0 processed.
                int processed = 0;
                ReplicationSourceChangeCursor.WriteResult writeResult = new ReplicationSourceChangeCursor.WriteResult();
                if(progress!=null) {
                    progress.beginTask(estimated,null);
                }
                try {
            		Map<String,Object> queryString = HttpClient.queryString();
            		queryString.put("sourceid", sourceId);
                    // Use the cursor's end date as the replication date for the push
                    long replicationDate = cursor.getSourceReplicationDate();
                    queryString.put("replicationdate", replicationDate);
                    // Add the profile as JSON, if any
                    String jsonProfile = ReplicationProfile.toJson(options.getProfile());
                    if(StringUtil.isNotEmpty(jsonProfile)) {
                        queryString.put("profilejson", jsonProfile);
                    }
                    // Only a positive commit threshold is sent.
                    if(options.getCommitThreshold()>0) {
                        queryString.put("committhreshold", options.getCommitThreshold());
                    }
                    if(StringUtil.isNotEmpty(targetFactory.getInstanceName())) {
                        queryString.put("instance", targetFactory.getInstanceName());
                    }
                    if(isTrace()) {
                    	queryString.put("trace", "true");
                    }

                    final ReplicationSourceChangeCursor cursorCopy = cursor;
                    final String sourceIdCopy = sourceId;
                    final long replicationDateCopy = replicationDate;
					// The body is produced on demand: the client calls copyTo, which streams the
					// cursor's feed straight into the request, so the feed is not built up in
					// memory here first.
					HttpClient.HttpContent content = new HttpClient.HttpContent() {
						public String getMimeType(HttpClient client) throws IOException {
							return "application/octet-stream";
						}
						public void copyTo(HttpClient client, OutputStream os) throws IOException {
							// Writes the data from the local cursor
			                JsonBinarySerializer ser = new JsonBinarySerializer(os,1);
			                try {
			                	cursorCopy.writeSerializedFeed(writeResult, ser, estimatedCopy, sourceIdCopy, replicationDateCopy, getOptions());
			                } catch(JsonException ex) {
			                	// copyTo may only throw IOException, so a JsonException from the
			                	// feed is wrapped.
			                	throw new IOException(ex);
			                }
						}
					};
					// Posted to databases/{getSourceDb()}/replication/update; writeResult is
					// filled while the body streams, before the reply is read.
					JsonObject ro = (JsonObject)httpClient.postAsJson(new String[]{"databases",targetFactory.getSourceDb(),"replication","update"}, queryString, content);
					results.setEstimated(ro.getInt("estimated"));
					results.setProcessed(ro.getInt("processed"));
					results.setNoop(ro.getInt("noop"));
					results.setCreated(ro.getInt("created"));
					results.setUpdated(ro.getInt("updated"));
					results.setDeleted(ro.getInt("deleted"));
					results.setUnreachable(ro.getInt("unreachable"));
					results.setConflicts(ro.getInt("conflicts"));
					results.setUserProcessed(ro.getInt("userProcessed"));
					results.setUserUpdated(ro.getInt("userUpdated"));
					results.setUserNoop(ro.getInt("userNoop"));
					// Start and end times come from the remote reply and replace the local start
					// time; the end time is overwritten again by the outer finally.
					results.setStartTime(ro.getLong("startTime"));
					results.setEndTime(ro.getLong("endTime"));
					results.setReplicationDate(ro.getLong("syncDate"));
					// Either side can cancel: by the server's flag or by the local writer's.
					results.setCancelled(ro.getBoolean("cancelled") || writeResult.cancelled);
					
					// And set the date from the start date
                    if(remoteInfo!=null && !results.isCancelled()) {
                    	// The state is updated only after a successful post, so a failed or
                    	// cancelled push retries from the previous date on the next run.
                    	remoteInfo.pushStartDate = replicationDate;
                        // With both fields set and the date non-zero, the next run skips the date
                        // lookup.
                        remoteInfo.remoteRepId = repId;
                    }

					processed = results.getProcessed();
                } finally {
                    if(progress!=null) {
                        progress.endTask(processed,null);
                    }
                }
            } finally {
                // Also runs on the early return above.
                StreamUtil.close(cursor);
            }
            // Send the results
            return results;
        } finally {
            // Uses the local clock and overrides any end time taken from the reply.
            results.setEndTime(System.currentTimeMillis());
        }
    }
}
