/*
 * Reads and changes one user's read, share and rate state for a single document, and reports the
 * document's totals. GET returns that user's flags along with the read count, share count, rate
 * average and rate sum. POST or PUT first applies whichever of rate, read and share are present in
 * the query, in that order, and then returns the same seven values, so the caller sees the state
 * after its change. The user is taken from the user query parameter, and the unid from
 * construction.
 */
package com.pelmerio.jsonstore.services.stores;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * This service is responsible to get/set the rating of a document.
 */
public class StoreDocumentSocialService extends AbstractJsonDBService {
	private Store store;
	private String unid;
	public StoreDocumentSocialService(Store store, String unid) {
		this.store = store;
		this.unid = unid;
	}
	public Store getStore() {
		return store;
	}
	
	@Override
	public void service(HttpServiceContext context) {
		if(context.isGet()) {
			processGET(context);
		} else if(context.isPost() || context.isPut()) {
			processPOST(context);
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
	
	public void processGET(HttpServiceContext context) {
		try {
			String user = context.getQueryParameterString("user");
			JsonObject object = new JsonObject();
			// The first three values depend on the user parameter; the last four are per-document
			// totals.
			object.put("read", getStore().isRead(unid,user));
			object.put("share", getStore().isShared(unid,user));
			object.put("rate", getStore().getRate(unid,user));
			object.put("readCount", getStore().getReadCount(unid));
			object.put("shareCount", getStore().getShareCount(unid));
			object.put("rateAvg", getStore().getRateAvg(unid));
			object.put("rateSum", getStore().getRateSum(unid));
			context.emitJson(object);
			
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}

	public void processPOST(HttpServiceContext context) {
		try {
			String user = context.getQueryParameterString("user");
			// Presence is tested with containsKey, so an absent parameter leaves that value alone.
			// For example, ?user=u&read=true only marks the document read and leaves rate and
			// share unchanged.
			if(context.getQueryParameterMap().containsKey("rate")) {
				int rate = context.getQueryParameterInt("rate");
				getStore().rate(unid, rate, user);
			}
			if(context.getQueryParameterMap().containsKey("read")) {
				boolean read = context.getQueryParameterBoolean("read");
				getStore().markRead(unid, read, user);
			}
			if(context.getQueryParameterMap().containsKey("share")) {
				boolean share = context.getQueryParameterBoolean("share");
				getStore().share(unid, share, user);
			}
			
			// This object is built after the updates, so the counts and average include the change
			// just made.
			JsonObject object = new JsonObject();
			object.put("read", getStore().isRead(unid,user));
			object.put("share", getStore().isShared(unid,user));
			object.put("rate", getStore().getRate(unid,user));
			object.put("readCount", getStore().getReadCount(unid));
			object.put("shareCount", getStore().getShareCount(unid));
			object.put("rateAvg", getStore().getRateAvg(unid));
			object.put("rateSum", getStore().getRateSum(unid));
			context.emitJson(object);
			
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
