/*
 * A replicator in which both target and source are reached through ReplicatorHttpFactory
 * instances, which are passed to BaseReplicator with the target first.
 */
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.httpclnt.HttpClient;

/**
 * This replicator uses two HTTP sessions to replicate two databases.
 * 
 */
public class ReplicatorHttp extends BaseReplicator {
	
	public ReplicatorHttp(ReplicatorHttpFactory targetFactory, ReplicatorHttpFactory sourceFactory) {
		super(targetFactory,sourceFactory);
	}
	/**
	 * The first client/database/instance triple builds the target factory and the second builds
	 * the source factory.
	 */
	public ReplicatorHttp(HttpClient httpClient1, String sourceDb1, String instance1, HttpClient httpClient2, String sourceDb2, String instance2) {
		super(	new ReplicatorHttpFactory(httpClient1,sourceDb1,instance1),
				new ReplicatorHttpFactory(httpClient2,sourceDb2,instance2));
	}
}
