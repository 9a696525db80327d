/*
 * Records one user's per-document state for replication: whether the document was read, its rating
 * and whether it is shared. Each of these values is paired with its own timestamp (readTS, rateTS,
 * sharedTS). Unlike the data entry, this class is concrete. The HTTP JSON cursor fills it from a
 * record's "userName", "read", "rate" and "shared" keys and their matching timestamps.
 */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;

import java.util.Date;

public class DocumentUserChangeEntry implements DocumentChangeEntry {
	public String instId;
	public String storeId;
	public String unid;
	public String replicaId;
	public long syncDate;

	/**
	 * Date of this user entry as a whole, separate from the three per-value timestamps below.
	 */
	public long mdate;
	public String userName;
	
	public long readTS;
	public boolean read;
	public long rateTS;
	public int rate;
	public long sharedTS;
	public boolean shared;
	
	/**
	 * Every argument is copied directly into the field of the same name, with no checking.
	 */
	public DocumentUserChangeEntry(
				String instId,
				String storeId,
				String unid,
				String replicaId,
				long syncDate,
				long mdate,
				String userName,
				long readTS,
				boolean read,
				long rateTS,
				int rate,
				long sharedTS,
				boolean shared
				) {
		this.instId = instId;
		this.storeId = storeId;
		this.unid = unid;

		this.replicaId = replicaId;
		this.syncDate = syncDate;

		this.mdate = mdate;
		this.userName = userName;
		this.readTS = readTS;
		this.read = read;
		this.rateTS = rateTS;
		this.rate = rate;
		this.sharedTS = sharedTS;
		this.shared = shared;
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
		// replicaId is left out of this one-line form; dump() includes it.
		return StringUtil.format("InstId:{0}, StoreId:{1}, Unid:{2}, SyncDate: {3}, MDate:{4}, UserName:{5}, ReadTS:{6}, Read:{7}, RateTS:{8}, Rate:{9}, ShareTS:{10}, Share:{11}",
				instId, storeId, unid,
				syncDate,
				mdate, userName, readTS, read, rateTS, rate, sharedTS, shared
				);	
	}
	
	@Override
	public void dump() {
		// Prints every field on its own line, with each timestamp also shown as a Date.
		Platform.log("Document User Entry");
		Platform.log("    InstId={0}", instId);
		Platform.log("    StoreId={0}", storeId);
		Platform.log("    Unid={0}", unid);
		Platform.log("    ReplicaId={0}", replicaId);
		Platform.log("    SyncDate={0} ({1})", syncDate, new Date(syncDate));
		Platform.log("    MDate={0} ({1})", mdate, new Date(mdate));
		Platform.log("    UserName={0}", userName);
		Platform.log("    ReadTS={0} ({1})", readTS, new Date(readTS));
		Platform.log("    Read={0}", read);
		Platform.log("    RateTS={0} ({1})", rateTS, new Date(rateTS));
		Platform.log("    Rate={0}", rate);
		Platform.log("    SharedTS={0} ({1})", sharedTS, new Date(sharedTS));
		Platform.log("    Shared={0}", shared);
	}
}
