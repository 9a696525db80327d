/*
 * A decorator for replication sources. Each method writes a debug line naming itself and its
 * arguments, then forwards to the delegate and returns its result unchanged. Logging happens
 * before the call, so an attempt is recorded even when the delegate throws. A null logger or
 * disabled debug level turns the wrapper into a plain pass-through.
 */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.jsonstore.replication.ReplicationOptions;

import java.io.IOException;

public class LoggingReplicationSourceWrapper implements ReplicationSource {

	private final ReplicationSource delegate;
	private final Logger log;
	
	public LoggingReplicationSourceWrapper(ReplicationSource delegate, Logger log) {
		// The delegate is not checked here; a null delegate fails at the first forwarded call.
		this.delegate = delegate;
		this.log = log;

		if (null != log && log.isDebugEnabled()) {
			// The message uses the delegate's toString, such as "Http, id" for an HTTP POST
			// source.
			log.debug("{0}: new with delegate {1}", getClass().getSimpleName(), delegate);
		}
	}
	
	@Override
	public void setTrace(boolean trace) {
		if (null != log && log.isDebugEnabled()) {
			log.debug("{0}: setTrace({1})", getClass().getSimpleName(), trace);
		}
		delegate.setTrace(trace);
	}

	@Override
	public void close() throws IOException {
		if (null != log && log.isDebugEnabled()) {
			log.debug("{0}: close", getClass().getSimpleName());
		}
		delegate.close();
	}

	@Override
	public ReplicationSourceChangeCursor createChangeCursor(ReplicationOptions options, long startDate, long endDate,
			String repId) throws JsonException {
		if (null != log && log.isDebugEnabled()) {
			log.debug("{0}: createChangeCursor({1}, {2}, {3}, {4})", getClass().getSimpleName(), options, startDate, endDate, repId);
		}
		// The delegate's cursor is returned unwrapped, so reading entries through it is not
		// logged.
		return delegate.createChangeCursor(options, startDate, endDate, repId);
	}

	@Override
	public JsonFactory getJsonFactory() throws JsonException {
		if (null != log && log.isDebugEnabled()) {
			log.debug("{0}: getJsonFactory", getClass().getSimpleName());
		}
		return delegate.getJsonFactory();
	}

	@Override
	public String getSourceId() throws JsonException {
		if (null != log && log.isDebugEnabled()) {
			log.debug("{0}: getSourceId", getClass().getSimpleName());
		}
		return delegate.getSourceId();
	}

	@Override
	public ReplicationSourceDocument loadDocument(DocumentDataChangeEntry entry) throws JsonException {
		if (null != log && log.isDebugEnabled()) {
			// The entry is logged through its toString, which for data entries lists ids, dates
			// and flags.
			log.debug("{0}: loadDocument({1})", getClass().getSimpleName(), entry);
		}
		return delegate.loadDocument(entry);
	}

}
