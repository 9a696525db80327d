/*
 * Holds the metadata of one document data change as public fields. These include the deleted and
 * unreachable flags, the document keys, replica, sequence and update numbers, and the creation and
 * modification dates and users. It also keeps a synchronization date and a changes string.
 * Subclasses supply the body. The HTTP JSON cursor builds these through DataChangeEntry, adding
 * parsed JSON and attachments. The class is abstract, so only subclasses are created.
 */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;

import java.sql.Timestamp;
import java.util.Date;

public abstract class DocumentDataChangeEntry implements DocumentChangeEntry {
	public boolean deleted;
	public boolean unreachable;
	public String instId;
	public String storeId;
	public String unid;
	public String replicaId;
	public int seqId;
	public int updateId;
	public long creationDate;
	public String creationUser;
	public long lastModificationDate;
	public String lastModificationUser;
	/**
	 * Set from the constructor's synchronizationDate argument and returned by
	 * getSynchronizationDate().
	 */
	public long syncDate;
	public String changes;
	
	/**
	 * Arguments are copied one to one into the same-named fields, except that synchronizationDate
	 * goes to syncDate.
	 */
	public DocumentDataChangeEntry(
				boolean deleted,
				boolean unreachable,
				String instId,
				String storeId,
				String unid,
				String replicaId,
				int seqId,
				int updateId,
				long synchronizationDate,
				long creationDate,
				String creationUser,
				long lastModificationDate,
				String lastModificationUser,
				String changes
				) {
		this.deleted = deleted;
		this.unreachable = unreachable;
		this.instId = instId;
		this.storeId = storeId;
		this.unid = unid;
		
		this.replicaId = replicaId;
		this.seqId = seqId;
		this.updateId = updateId;
		this.syncDate = synchronizationDate;
		this.creationDate = creationDate;
		this.creationUser = creationUser;
		this.lastModificationDate = lastModificationDate;
		this.lastModificationUser = lastModificationUser;
		this.changes = changes;
	}
	
	@Override
	public String getInstanceId() throws JsonException {
		return instId;
	}
	
	@Override
	public String getStoreId() throws JsonException {
		return storeId;
	}
	
	@Override
	public String getUnid() throws JsonException {
		return unid;
	}

	@Override
	public long getSynchronizationDate() throws JsonException {
		return syncDate;
	}
	
	@Override
	public String toString() {
		// Shows both the raw millisecond values and their Timestamp form for the modification and
		// sync dates. Creation date, creation user and last modifier are left out here but appear
		// in dump().
		return StringUtil.format("InstId:{0}, StoreId:{1}, Unid:{2}, ReplicaId: {3}, SeqId:{4}, UpdateId:{5}, Moddate:{6} [{7}], syncDate:{8} [{9}], Changes:{10}, Deleted:{11}, Unreachable:{12}", 
				instId, storeId, unid,
				replicaId, seqId, updateId, lastModificationDate, new Timestamp(lastModificationDate), syncDate, new Timestamp(syncDate), changes,
				deleted, unreachable);	
	}
	
	@Override
	public void dump() {
		// Writes one log line per field, with each date shown both as milliseconds and as a Date.
		Platform.log("Document Data Entry");
		Platform.log("    Deleted={0}", deleted);
		Platform.log("    Unreachable={0}", unreachable);
		Platform.log("    InstId={0}", instId);
		Platform.log("    StoreId={0}", storeId);
		Platform.log("    Unid={0}", unid);
		Platform.log("    ReplicaId={0}", replicaId);
		Platform.log("    Seq={0}", seqId);
		Platform.log("    UpdateId={0}", updateId);
		Platform.log("    creationDate={0} ({1})", creationDate, new Date(creationDate));
		Platform.log("    creationUser={0}", creationUser);
		Platform.log("    lastModificationDate={0} ({1})", lastModificationDate, new Date(lastModificationDate));
		Platform.log("    lastModificationUser={0}", lastModificationUser);
		Platform.log("    synchronizationDate={0} ({1})", syncDate, new Date(syncDate));
		Platform.log("    Changes={0}", changes);
	}
	
}
