/*
 * Holds an attachment sequence id passed to target attachment calls.
 */
package com.pelmerio.jsonstore.replication.impl;

public class _AttachmentData {
	public int seqId;
	
	public _AttachmentData(int seqId) {
		this.seqId = seqId;
	}
}
