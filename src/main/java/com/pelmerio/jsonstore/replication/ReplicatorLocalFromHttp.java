package com.pelmerio.jsonstore.replication;

/**
 * This replicator uses Java APIs for the target side operations, and performs
 * JSON queries using HTTP.
 * <p>
 * You can therefore replicate a local database from a remote server using HTTP.
 * </p>
 * 
 */
public class ReplicatorLocalFromHttp extends BaseReplicator {
	
	/**
	 * The target side must be local while the source side must be reached over HTTP.
	 */
	public ReplicatorLocalFromHttp(ReplicatorLocalFactory targetFactory, ReplicatorHttpFactory sourceFactory) {
		super(targetFactory,sourceFactory);
	}
}
