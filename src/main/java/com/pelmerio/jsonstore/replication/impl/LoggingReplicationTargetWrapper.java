/*
 * Forwards each ReplicationTarget call to a wrapped target. When a logger is present and debug is
 * enabled, it first writes one debug line naming the call and its arguments. Every method keeps
 * the same order: check the logger, log, then delegate. So a call is logged even if the delegate
 * then throws, and return values and exceptions are never logged. No state is kept besides the
 * delegate and the logger, and findEventHandler is the one method that forwards without logging.
 */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.extensions.ReplicationEvents;
import com.pelmerio.jsonstore.replication.ReplicationOptions;

import java.io.IOException;

/**
 * Wraps an existing {@link ReplicationTarget} instance to log all the calls that go through it.
 */
public class LoggingReplicationTargetWrapper implements ReplicationTarget {
	/**
	 * Receives every forwarded call and is used without a null check, so it must be non-null
	 * before any method other than the constructor is called.
	 */
	private final ReplicationTarget delegate;
	/**
	 * May be null, in which case every method skips logging and only delegates.
	 */
	private final Logger log;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param delegate the {@link ReplicationTarget} instance to wrap
	 * @param logger the {@link Logger} to use to trace the calls
	 */
	public LoggingReplicationTargetWrapper(ReplicationTarget delegate, Logger logger) {
		this.delegate = delegate;
		this.log = logger;
		// The debug check comes before the message is built, so nothing is formatted when debug is
		// off; the class's simple name leads each message, so a subclass logs under its own name.
		if(log!=null && log.isDebugEnabled()) {
			// The delegate is logged by its string form, so a null delegate shows up here before
			// any call fails on it.
			log.debug("{0}: new with delegate {1}",getClass().getSimpleName(),delegate);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelmerio.jsonstore.replication.impl.ReplicationTarget#setTrace(boolean)
	 */
	@Override
	public void setTrace(boolean trace) {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: setTrace({1})",getClass().getSimpleName(),trace);
		}
		// The flag is not kept in the wrapper; only the delegate's trace setting changes.
		delegate.setTrace(trace);
	}

	/* (non-Javadoc)
	 * @see com.pelmerio.jsonstore.replication.impl.ReplicationTarget#close()
	 */
	@Override
	public void close() throws IOException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: close",getClass().getSimpleName());
		}
		// Only the delegate is closed; the logger is left as it is.
		delegate.close();
	}

	/* (non-Javadoc)
	 * @see com.pelmerio.jsonstore.replication.impl.ReplicationTarget#createClones(int)
	 */
	@Override
	public ReplicationTarget[] createClones(int count) throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: createClones({1})",getClass().getSimpleName(),count);
		}
		// The clones come straight from the delegate and are not wrapped, so calls made on them
		// produce no log lines from this class.
		return delegate.createClones(count);
	}

	/**
	 * Transaction calls pass through one by one with no ordering checks here, so the rules on call
	 * order are those of the delegate.
	 */
	@Override
	public void startTransaction() throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: startTransaction",getClass().getSimpleName());
		}
		delegate.startTransaction();
	}

	@Override
	public void commitTransaction() throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: commitTransaction",getClass().getSimpleName());
		}
		delegate.commitTransaction();
	}

	@Override
	public void commitIntermediate() throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: commitIntermediate",getClass().getSimpleName());
		}
		delegate.commitIntermediate();
	}

	@Override
	public void endTransaction() throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: endTransaction",getClass().getSimpleName());
		}
		delegate.endTransaction();
	}

	@Override
	public void abortTransaction() throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: abortTransaction",getClass().getSimpleName());
		}
		delegate.abortTransaction();
	}

	@Override
	public String getReplicationId() throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: getReplicationId",getClass().getSimpleName());
		}
		// Only the fact of the call is logged, not the id that comes back.
		return delegate.getReplicationId();
	}

	@Override
	public long getReplicationDate(String sourceId, String profile) throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: getReplicationDate({1}, {2})",getClass().getSimpleName(),sourceId,profile);
		}
		return delegate.getReplicationDate(sourceId, profile);
	}

	@Override
	public void setReplicationDate(String sourceId, String profile, long replicationDate) throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: setReplicationDate({1}, {2}. {3})",getClass().getSimpleName(),sourceId,profile,replicationDate);
		}
		delegate.setReplicationDate(sourceId, profile, replicationDate);
	}

	@Override
	public ReplicationTargetChangeCursor createChangeCursor(ReplicationOptions options) throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: createChangeCursor({1})",getClass().getSimpleName(),options);
		}
		// The cursor is the delegate's own object, so operations on it are not logged.
		return delegate.createChangeCursor(options);
	}

	@Override
	public ReplicationTargetDocument newDocument(ReplicationSourceDocument sourceDocument,
			DocumentDataChangeEntry changeEntry)
		throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: newDocument({1}, {2})",getClass().getSimpleName(),sourceDocument,changeEntry);
		}
		// The returned document is the delegate's and unwrapped; the arguments appear in the log
		// only through their string forms.
		return delegate.newDocument(sourceDocument, changeEntry);
	}

	@Override
	public ReplicationTargetDocument loadDocument(ReplicationSourceDocument sourceDocument,
			DocumentDataChangeEntry changeEntry)
		throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: loadDocument({1}, {2})",getClass().getSimpleName(),sourceDocument,changeEntry);
		}
		return delegate.loadDocument(sourceDocument, changeEntry);
	}
	
	
	@Override
	public void saveDocument(ReplicationTargetDocument targetDocument, _DocumentData sourceInfo)
			throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: saveDocument({1}, {2})",getClass().getSimpleName(),targetDocument,sourceInfo);
		}
		delegate.saveDocument(targetDocument, sourceInfo);
	}

	@Override
	public void deleteDocument(String instId, String storeId, String unid, _DocumentData sourceInfo) throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: deleteDocument({1}, {2}. {3}, {4})",getClass().getSimpleName(),instId,storeId,unid,sourceInfo);
		}
		delegate.deleteDocument(instId, storeId, unid, sourceInfo);
	}

	@Override
	public void eraseDocument(String instId, String storeId, String unid) throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: eraseDocument({1}, {2}. {3})",getClass().getSimpleName(),instId,storeId,unid);
		}
		delegate.eraseDocument(instId, storeId, unid);
	}

	@Override
	public Attachment newDocumentAttachment(ReplicationTargetDocument targetDocument, String name, Content content,
			_AttachmentData sourceInfo)
		throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			// The content object is logged by its string form only, not by reading its data.
			log.debug("{0}: newDocumentAttachment({1}, {2}. {3}, {4})",getClass().getSimpleName(),targetDocument,name,content,sourceInfo);
		}
		return delegate.newDocumentAttachment(targetDocument, name, content, sourceInfo);
	}
	@Override
	public void updateDocumentAttachment(Attachment targetAttachment, Content content, _AttachmentData sourceInfo)
			throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: updateDocumentAttachment({1}, {2}. {3})",getClass().getSimpleName(),targetAttachment,content,sourceInfo);
		}
		delegate.updateDocumentAttachment(targetAttachment, content, sourceInfo);
	}
	@Override
	public void deleteDocumentAttachment(Attachment targetAttachment) throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: deleteDocumentAttachment({1}, {2}. {3})",getClass().getSimpleName(),targetAttachment);
		}
		delegate.deleteDocumentAttachment(targetAttachment);
	}

	@Override
	public void eraseAllDocuments(String[] storeIds, long before) throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: eraseAllDocuments({1}, {2}. {3})",getClass().getSimpleName(),storeIds,before);
		}
		delegate.eraseAllDocuments(storeIds, before);
	}

	@Override
	public void updateUserData(DocumentUserChangeEntry sourceInfo) throws JsonException {
		if(log!=null && log.isDebugEnabled()) {
			log.debug("{0}: updateUserData({1}, {2}. {3})",getClass().getSimpleName(),sourceInfo);
		}
		delegate.updateUserData(sourceInfo);
	}

	@Override
	public ReplicationEvents findEventHandler(String storeId) throws JsonException {
		// The only method that forwards with no debug line, so event-handler lookups never appear
		// in the log.
		return delegate.findEventHandler(storeId);
	}

}
