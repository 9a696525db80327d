/*
 * Reads a replication change stream encoded with the binary JSON serializer. Each record starts
 * with an int type tag: the header fills mainEntry with the source id and estimated count, data
 * and user records become nextObject, and the footer adds the source replication date. The
 * constructor calls next() once, so the header is consumed before the caller's first next(). After
 * that, next() returns true only for a data or user record. The field order in each parse method
 * must match the writer's exactly, because fields are read one after another and a single misread
 * shifts every later one.
 */
package com.pelmerio.jsonstore.replication.http.service;

import com.pelmerio.commons.buffers.ByteBuffer;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.serialization.JsonBinaryDeserializer;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReplicationSourceChangeCursorHttpBin extends ReplicationSourceChangeCursorHttp {
	
	protected JsonBinaryDeserializer jsonDes;

	public ReplicationSourceChangeCursorHttpBin(ReplicationSource source, JsonBinaryDeserializer jsonDes, ReplicationOptions options) throws JsonException {
		super(source,options);
		this.jsonDes = jsonDes;
		// The first step is to call next()
		next();
	}
	
	/**
	 * Closes the deserializer passed in by the source; a null one is skipped.
	 */
	@Override
	public void close() throws IOException {
		if(jsonDes!=null) {
			jsonDes.close();
		}
	}

	@Override
	public boolean next() throws JsonException {
		try {
			// Record type tag written by the serializing side
			int type = jsonDes.readInt();
			// -1 and ENTRY_CANCELLED end the stream.
			switch(type) {
			case -1:
				return false;

			// A header returns false, so the constructor's first call yields no entry; the
			// caller's first next() then reads the first data or user record.
			case ENTRY_HEADER:
				parseHeader();
				return false;
				
			case ENTRY_DATA:
				nextObject = parseEntryData();
			    return true;

			case ENTRY_USER:
				nextObject = parseEntryUser();
			    return true;

			// The footer writes into mainEntry, so it relies on a header having been read earlier
			// in the stream.
			case ENTRY_FOOTER:
				parseFooter();
				break;

			case ENTRY_CANCELLED:
				return false;
				
			default:
				throw new JsonDBException(null,"Unknown type {0} when deserializing the synchronization data",type);
			}
			return false;
		} catch(IOException ex) {
			throw new JsonDBException(ex);
		}
	}
    
	/**
	 * Reads the source id, then the estimated count, and replaces any previous mainEntry.
	 */
	private void parseHeader() throws JsonException {
		try {
			
			String sourceId;
	        int estimated;
	        sourceId = jsonDes.readString();
	        estimated = jsonDes.readInt();
	        mainEntry = new MainEntry(sourceId, estimated);			
		} catch(IOException ex) {
			throw new JsonDBException(ex);
		}
	}

	private void parseFooter() throws JsonException, IOException {
        mainEntry.replicationDate = jsonDes.readLong();
	}

	/**
	 * Fields arrive in this fixed order. Ids such as instId are read with readName, while unid and
	 * changes are read with readString, and each choice must match how the writer encoded that
	 * field.
	 */
	private DocumentDataChangeEntry parseEntryData() throws JsonException, IOException {
        boolean deleted = jsonDes.readBoolean();
        boolean unreachable = jsonDes.readBoolean();
        String instId = jsonDes.readName();
        String storeId = jsonDes.readName();
        String unid = jsonDes.readString();
        String replicaId = jsonDes.readName();
        int seqId = jsonDes.readInt();
        int updateId = jsonDes.readInt();
        long sdate = jsonDes.readLong();
        long cdate = jsonDes.readLong();
        String cuser = jsonDes.readName();
        long mdate = jsonDes.readLong();
        String muser = jsonDes.readName();
        String changes = jsonDes.readString();
        Object json = null;
        RemoteAttachment[] attachments = EMPTY_ATTACHMENTS;
        // Deleted or unreachable documents carry no body or attachment list in the stream, so json
        // stays null and attachments stays the shared empty array.
        if(!deleted && !unreachable) {
            json = jsonDes.readJson();
    		int alen = jsonDes.readInt();
    		// A count of zero or below keeps the shared empty array. For example, alen 2 reads two
    		// blocks, each holding name, type, length, seqId, date and a content flag.
    		if(alen>0) {
    			List<RemoteAttachment> attList = new ArrayList<RemoteAttachment>();
    			for(int i=0; i<alen; i++) {
                    String name = jsonDes.readString();
                    String mimeType = jsonDes.readName();
                    long length = jsonDes.readLong();
    				int aseqId = jsonDes.readInt();
    		        long amdate = jsonDes.readLong();
    		        boolean content = jsonDes.readBoolean();
    		        // The attachment bytes follow only when the flag is true; otherwise data stays
    		        // null and getContent later yields EmptyContent.
    		        if(content) {
    		        	ByteBuffer data = jsonDes.readInputStream();
    		        	attList.add(new RemoteAttachment(aseqId, new Date(amdate), name, length, mimeType, data));
    		        } else {
    		        	// The cast selects the ByteBuffer constructor; a bare null would match
    		        	// both overloads and not compile.
    		        	attList.add(new RemoteAttachment(aseqId, new Date(amdate), name, length, mimeType, (ByteBuffer)null));
    		        }
    			}
    			attachments = attList.toArray(new RemoteAttachment[attList.size()]);
    		}
        }
        
        DocumentDataChangeEntry entry = new DataChangeEntry(
        		// Document information
        		deleted,unreachable,
        		instId,storeId,unid,replicaId,
                seqId,updateId,        		
        		sdate, 
        		cdate, cuser, mdate, muser,
        		changes,
        		json,
        		attachments
        		);
        return entry;
	}

	/**
	 * User records carry per-user read, rating and shared states, each with its own timestamp,
	 * read in this fixed order.
	 */
	private DocumentUserChangeEntry parseEntryUser() throws JsonException, IOException {
        String instId = jsonDes.readName();
        String storeId = jsonDes.readName();
        String unid = jsonDes.readString();
        String replicaId = jsonDes.readName();
        long sdate = jsonDes.readLong();
        long mdate = jsonDes.readLong();
        String userName = jsonDes.readString();
        long readTS = jsonDes.readLong(); 
        boolean read = jsonDes.readBoolean();
        long rateTS = jsonDes.readLong(); 
        int rate = jsonDes.readInt();
        long sharedTS = jsonDes.readLong(); 
        boolean shared = jsonDes.readBoolean();

        DocumentUserChangeEntry entry = new UserChangeEntry(
        		// Document information
        		instId,storeId,unid,replicaId,
        		sdate, 
        		mdate, userName,
        		readTS,read,
        		rateTS,rate,
        		sharedTS,shared
        		);
        return entry;
	}
}
