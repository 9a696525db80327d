/*
 * Reads replication entries from a JSON iterator and turns them into change-entry objects for the
 * HTTP cursor base class. The constructor calls next() once so that the leading header record is
 * consumed and mainEntry is set before any caller reads the stream. After that, each next() call
 * reads one record. Data and user records are stored in nextObject and the call returns true.
 * Header, footer, cancelled and end-of-stream records return false. For a stream of header, data,
 * data, footer, the constructor eats the header, the next two calls return true and the third
 * returns false after recording the footer date.
 */
package com.pelmerio.jsonstore.replication.http.service;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonIterator;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Base64Util;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;

import java.io.IOException;
import java.util.Date;

public class ReplicationSourceChangeCursorHttpJson extends ReplicationSourceChangeCursorHttp {
	/**
	 * Shared with close(); the cursor closes the iterator it was given.
	 */
	protected JsonIterator jsonIt;

	public ReplicationSourceChangeCursorHttpJson(ReplicationSource source, JsonIterator jsonIt, ReplicationOptions options) throws JsonException {
		super(source, options);
		this.jsonIt = jsonIt;
		
		next();
	}
	
	@Override
	public void close() throws IOException {
		// The null check lets close() run safely on a cursor whose iterator was never set.
		if(jsonIt!=null) jsonIt.close();
	}

	@Override
	public boolean next() throws JsonException {
		// An exhausted iterator ends the cursor the same way the ENTRY_CANCELLED marker does.
		if(jsonIt.hasNext()) {
			JsonObject o = (JsonObject) jsonIt.next();
			int type = o.getInt("type");
			switch(type) {
			case ENTRY_HEADER:
				parseHeader(o);
				// Header and footer records fill mainEntry but yield no entry, so callers see
				// false.
				return false;
			case ENTRY_FOOTER:
				parseFooter(o);
				return false;
			case ENTRY_DATA:
				nextObject = parseEntryData(o);
				return true;
			case ENTRY_USER:
				nextObject = parseEntryUser(o);
				return true;
			case ENTRY_CANCELLED:
				// Reached end of stream!
				return false;
			default:
				// A type code outside the five known ones stops deserialization instead of being
				// skipped.
				throw new JsonDBException(null, "Unknown type {0} when deserializing the synchronization data", type);
			}
		}
		return false;
	}

	private void parseHeader(JsonObject o) throws JsonException {
		// Creates the mainEntry that parseFooter later updates, so a header must come before the
		// footer in the stream.
		mainEntry = new MainEntry(o.getString("sourceId"),o.getInt("count"));
	}
	private void parseFooter(JsonObject o) throws JsonException {
		// Stores the footer's replication date on the entry created by the header.
		mainEntry.replicationDate = o.getLong("replicationDate");
	}

	private DocumentDataChangeEntry parseEntryData(JsonObject jo) throws JsonException {
		boolean deleted = jo.getBoolean("deleted");
		boolean unreachable = jo.getBoolean("unreachable");
		Object json = null;
		RemoteAttachment[] attachments = EMPTY_ATTACHMENTS;
		// Deleted documents carry no body or attachments, so json stays null and attachments stays
		// the shared empty array.
		if(!deleted) {
			String sJson = jo.getString("json");
			// An empty or missing "json" string also leaves json null rather than being parsed.
			if(StringUtil.isNotEmpty(sJson)) {
				ReplicationSource source = getSource();
				json = source.getJsonFactory().fromJson(sJson);
			}
			
			JsonArray a = jo.getAsArray("attachments");
			if(a!=null && a.size()>0) {
				// The array keeps the order of the "attachments" array, one attachment per
				// element.
				attachments = new RemoteAttachment[a.size()];
				for(int i=0; i<a.size(); i++) {
					JsonObject jatt = a.getAsObject(i);
					String name = jatt.getString("name");
					String mimeType = jatt.getString("mimeType");
					long length = jatt.getLong("length");
					int seqId = jatt.getInt("seqId");
					long mdate = jatt.getLong("mdate");
					String sContent = jatt.getString("content");
					// Attachments sent without "content" keep their metadata but get null data;
					// otherwise the Base64 text is decoded into bytes.
					if(sContent!=null) {
						byte[] data = Base64Util.decodeBase64(sContent);
						attachments[i] = new RemoteAttachment(seqId,new Date(mdate),name,length,mimeType,data);
					} else {
						attachments[i] = new RemoteAttachment(seqId,new Date(mdate),name,length,mimeType,(byte[])null);
					}
				}
			}
		}
		DocumentDataChangeEntry entry = new DataChangeEntry(deleted, unreachable,
				jo.getString("instId"),
				jo.getString("storeId"),
				jo.getString("unid"),
				
				jo.getString("replicaId"),
				jo.getInt("seqId"),
				jo.getInt("updateId"),
				jo.getLong("sdate"),
				jo.getLong("cdate"),
				jo.getString("cuser"),
				jo.getLong("mdate"),
				jo.getString("muser"),
				jo.getString("changes"),
				json,
				attachments
		);
		return entry;
	}
	private DocumentUserChangeEntry parseEntryUser(JsonObject jo) throws JsonException {
		DocumentUserChangeEntry entry = new UserChangeEntry(
				jo.getString("instId"),
				jo.getString("storeId"),
				jo.getString("unid"),
				
				jo.getString("replicaId"),
				jo.getLong("sdate"),
				jo.getLong("mdate"),
				jo.getString("userName"),
				jo.getLong("readTS"),
				jo.getBoolean("read"),
				
				jo.getLong("rateTS"),
				jo.getInt("rate"),
				jo.getLong("sharedTS"),
				jo.getBoolean("shared")
		);
		return entry;
	}
	
}
