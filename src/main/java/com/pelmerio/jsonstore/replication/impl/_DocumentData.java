/*
 * A plain mutable holder for one document's replication metadata: replica and sequence ids, an
 * update id, creation and modification times with their users, and changes.
 */
package com.pelmerio.jsonstore.replication.impl;

public class _DocumentData {
	public String replicaId;
	public int seqId;
	public int updateId;
	public long cdate;
	public String cuser;
	public long mdate;
	public String muser;
	public String changes;
	
	/**
	 * Copies each argument into the field of the same name without checks, so null strings stay
	 * null.
	 */
	public _DocumentData(String replicaId, int seqId, int updateId, long cdate, String cuser,
			long mdate, String muser, String changes) {
		super();
		this.replicaId = replicaId;
		this.seqId = seqId;
		this.updateId = updateId;
		this.cdate = cdate;
		this.cuser = cuser;
		this.mdate = mdate;
		this.muser = muser;
		this.changes = changes;
	}
}
