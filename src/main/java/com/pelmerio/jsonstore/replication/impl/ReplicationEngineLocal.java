package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.concurrent.DataProcessor;
import com.pelmerio.commons.concurrent.DataProcessorException;
import com.pelmerio.commons.concurrent.MultithreadDataProcessor;
import com.pelmerio.commons.concurrent.SynchronousDataProcessor;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.CancelProcessingException;
import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.commons.util.IOExceptionEx;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.extensions.ReplicationEvents;
import com.pelmerio.jsonstore.impl._Utils;
import com.pelmerio.jsonstore.replication.BaseReplicator;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.ReplicationProfile;
import com.pelmerio.jsonstore.replication.ReplicationResult;
import com.pelmerio.jsonstore.replication.Replicator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements the local replication engine.
 */
public class ReplicationEngineLocal extends ReplicationEngine {

	public static final String DB_UNID_PREFIX = "unid:"; //$NON-NLS-1$

	private static class AttachmentContent implements Content {
		private Attachment attachment;

		AttachmentContent(Attachment attachment) {
			this.attachment = attachment;
		}

		@Override
		public void close() throws IOException {
		}

		@Override
		public String getMimeType() throws IOException {
			try {
				return this.attachment.getMimeType();
			} catch (JsonException ex) {
				throw new IOExceptionEx(ex);
			}
		}

		@Override
		public long getLength() throws IOException {
			try {
				return this.attachment.getLength();
			} catch (JsonException ex) {
				throw new IOExceptionEx(ex);
			}
		}

		@Override
		public InputStream createInputStream() throws IOException {
			try {
				return this.attachment.getInputStream();
			} catch (JsonException ex) {
				throw new IOExceptionEx(ex);
			}
		}

		@Override
		public void copyTo(OutputStream os) throws IOException {
			try {
				this.attachment.read(os);
			} catch (JsonException ex) {
				throw new IOExceptionEx(ex);
			}
		}
	}

	/**
	 * Local target factory.
	 */
	private BaseReplicator.ReplicatorLocalFactory targetFactory;

	/**
	 * Source factory.
	 */
	private BaseReplicator.ReplicatorFactory sourceFactory;

	/**
	 * Actual target of data.
	 */
	private ReplicationTarget target;

	/**
	 * Current replication source.
	 */
	private ReplicationSource source;

	/**
	 * Constructor.
	 */
	public ReplicationEngineLocal(BaseReplicator replicator, BaseReplicator.ReplicatorLocalFactory targetFactory, BaseReplicator.ReplicatorFactory sourceFactory, ReplicationOptions options) throws JsonException {
		super(replicator, options);
		this.targetFactory = targetFactory;
		this.sourceFactory = sourceFactory;
		this.target = getReplicator().wrapTarget(targetFactory.createReplicationTarget());
		this.source = getReplicator().wrapSource(sourceFactory.createReplicationSource());
	}

	/**
	 * @return the target factory
	 */
	public BaseReplicator.ReplicatorLocalFactory getTargetFactory() {
		return this.targetFactory;
	}

	/**
	 * @return the source factory
	 */
	public BaseReplicator.ReplicatorFactory getSourceFactory() {
		return this.sourceFactory;
	}

	/** Notification for multithreaded replication - commit */
	protected static Object NOTIFICATION_COMMIT = Integer.valueOf(1);
	/** Notification for multithreaded replication - commit intermediate */
	protected static Object NOTIFICATION_COMMITINTERMEDIATE = Integer.valueOf(2);

	/**
	 * Context used during replication.
	 * The context is created at the beginning of the replication and populated with necessary information.
	 */
	public class ReplicatorContext {
		protected ReplicationProfile profile;
		protected ReplicationResult results;
		protected int processed;     // Number of entries processed
		protected long lastRepDate;    // Most recent date
		protected Exception exception;
		protected DataProcessor dataProcessor;

		protected ReplicatorContext() {
			this.profile = getOptions().getProfile();
			this.results = new ReplicationResult();
		}

		/**
		 * Only a recorded exception stops replication; cancellation is signalled separately by the
		 * return value of runReplication.
		 */
		public boolean shouldStop() {
			if (this.exception != null) {
				return true;
			}
			return false;
		}

		/**
		 * @return {code true} if replication is done in multiple threads
		 */
		public boolean isMultiThread() {
			return (this.dataProcessor instanceof MultithreadDataProcessor);
		}

		/**
		 * Install a multithreaded processor if this is applicable.
		 *
		 * @param estimated Estimated number of entries processed by this replication op.
		 * @throws DataProcessorException
		 */
		public void installDataProcessor(int estimated) throws DataProcessorException {
			try {
				int mt = getMultithreadThreshold();
				if (getThreadCount() > 0 && estimated >= mt) {
					// With a threshold of 0 or less every estimated entry may get its own thread;
					// otherwise one thread per threshold-sized batch, e.g. 1000 entries at
					// threshold 250 gives 4, then capped by the thread count.
					int nThreads = (mt <= 0) ? (estimated) : (estimated / mt);
					nThreads = Math.min(nThreads, getThreadCount());
					final ReplicationTarget[] targets = target.createClones(nThreads);
					// A null clone array means the target cannot be split, so replication falls
					// back to the single-threaded processor below.
					if (targets != null) {
						this.dataProcessor = new MultithreadDataProcessor(nThreads) {
							@Override
							protected DataProcessor.Handler createHandler(int index) throws DataProcessorException {
								try {
									// Each worker gets its own cloned target, and so its own
									// change cursor, because the cursor is not shared between
									// threads.
									return createReplicatorHandler(ReplicatorContext.this, targets[index]);
								} catch (JsonException ex) {
									throw new DataProcessorException(ex);
								}
							}

						};
						return;
					}
				}
				// The synchronous handler uses the engine's own target rather than a clone.
				this.dataProcessor = new SynchronousDataProcessor(new ReplicatorHandler(this, target));

			} catch (JsonException ex) {
				throw new DataProcessorException(ex);
			}
		}

		public void closeDataProcessor() throws JsonException {
			StreamUtil.close(this.dataProcessor);
		}
	}

	/**
	 * Create a new replicator handler.
	 * <p>
	 * This handler takes entry changes from the source and handles them against the target.
	 * </p>
	 * @param context the current replication context
	 * @param target the target used by the handler
	 * @return The replicator handler
	 * @throws JsonException In case of data error
	 */
	protected ReplicatorHandler createReplicatorHandler(ReplicatorContext context, ReplicationTarget target) throws JsonException {
		return new ReplicatorHandler(context, target);
	}

	/**
	 * Trace if desired
	 * @param fmt Format string
	 * @param parameters Parameters
	 */
	protected void trace(String fmt, Object... parameters) {
		if (isTrace()) {
			String msg = StringUtil.format(fmt, parameters);
			Logger log = getLogger();
			if (log == null) {
				System.out.println(msg + ", [" + Thread.currentThread().toString() + "]");
			} else {
				log.trace(msg);
			}
		}
	}

	@Override
	public ReplicationResult runReplication(Phase phase, Replicator.StateHolder stateHolder) throws JsonException {
		// Propagate the trace setting to the source
		this.source.setTrace(isTrace());

		// If trace is enable, activate it on the targets
		this.target.setTrace(isTrace());

		// Replicate and handle the status
		ReplicatorContext context = new ReplicatorContext();
		try {
			_runReplication(context);
			// Worker errors are not thrown by the handler but stored in the context, so they are
			// rethrown here after processing ends.
			if (context.exception != null) {
				if (context.exception instanceof JsonException) {
					throw (JsonException) context.exception;
				}
				throw new JsonDBException(context.exception);
			}
			return context.results;
		} finally {
			// Close the source and the target
			StreamUtil.close(this.source);
			StreamUtil.close(this.target);
		}
	}

	protected void _runReplication(ReplicatorContext context) throws JsonException {
		TaskProgress progress = getOptions().getReplicationProgress();
		if (progress != null) {
			String src = this.source.toString();
			String tgt = this.target.toString();
			progress.notify(StringUtil.format("Start Replication, {0} -> {1}", src, tgt));
		}
		context.results.setStartTime(System.currentTimeMillis());
		try {
			// If the replication is disabled, we do not report change entries. This means that the replication date will not be updated and the next replication will retry data.
			if (context.profile.isDisabled()) {
				return; // abort replication
			}

			this.target.startTransaction();
			try {
				beforeReplication(context);
				try {
					String sourceId = this.source.getSourceId();
					long startDate = getOptions().getStartDate();
					// A start date of 0 means none was supplied, so replication resumes from the
					// date last recorded on the target for this source and profile.
					if (startDate == 0) {
						startDate = this.target.getReplicationDate(sourceId, getOptions().getProfileName()); // Read previous replication date from target
					}
					long endDate = getOptions().getEndDate();
					String repId = this.target.getReplicationId();
					if (isTrace()) {
						trace("Start Replication: startdate={0}, enddate={1}, repid={2}", DateTimeISO8601.formatISO8601(startDate), DateTimeISO8601.formatISO8601(endDate), repId);
					}
					// On cancellation the transaction is aborted, so neither the data nor the
					// replication date recorded in this run is committed.
					if (runReplication(context, startDate, endDate, repId)) {
						// cancelled - abort replication
						this.target.abortTransaction();
						context.results.setCancelled(true);
					} else {
						afterReplication(context);
						this.target.commitTransaction();
					}
				} catch (Exception e) {
					this.target.abortTransaction();
					if (e instanceof JsonDBException) {
						throw (JsonDBException) e;
					} else if ((e instanceof RuntimeException) && (e.getCause() instanceof CancelProcessingException) && (e.getCause() instanceof JsonException)) {
						// The replication was cancelled - re-throw the exception that was cancelled
						throw (JsonException) e.getCause();
					} else {
						throw new JsonDBException(e, "Error while running replication");
					}
				}
			} finally {
				// endTransaction runs after either commit or abort, including when an exception
				// escapes.
				this.target.endTransaction();
			}
		} finally {
			context.results.setEndTime(System.currentTimeMillis());
		}
	}

	/**
	 * Run the replication operation.
	 *
	 * @param context The current replication context
	 * @param startDate The start date (change date) of the replication operation
	 * @param endDate The end date (change date) of the replication operation
	 * @return true if canceled
	 * @throws JsonException
	 */
	protected boolean runReplication(ReplicatorContext context, long startDate, long endDate, String repId) throws DataProcessorException, JsonException, InterruptedException {
		TaskProgress progress = getOptions().getReplicationProgress();

		ReplicationSourceChangeCursor sourceChanges = this.source.createChangeCursor(getOptions(), startDate, endDate, repId);
		try {

			// Provide an estimate of the number of documents/entries which will be replicated
			if (progress != null) {
				progress.notify("Estimating number of changes");
			}

			// get the estimated entry count
			int maxEntries = getOptions().getProfile().getMaxEntries();
			int estimated = sourceChanges.getProfiledEstimatedCount();

			// If we have a max count, what is min?
			if (maxEntries > 0) {
				// The estimate is capped by the maximum entry count so thread sizing and progress
				// match what will actually be processed.
				estimated = Math.min(estimated, maxEntries);
			}

			// We are done with the estimation - install the data processor
			context.results.setEstimated(estimated);

			// Install the data processor
			context.installDataProcessor(estimated);
			try {
				// Real beginning of work
				if (progress != null) {
					progress.beginTask(estimated, null);
				}
				try {
					// Try to commit on that large replication
					int commitThreshold = getOptions().getCommitThreshold();

					// Process all elements
					while (sourceChanges.next() && ((maxEntries <= 0) || (context.processed < maxEntries))) {
						// See if we should stop the current replication
						if (Thread.interrupted()) {
							if (isTrace()) {
								Platform.log("Replication thread was interrupted - cancelling active replication");
							}
							return true;
						}

						DocumentChangeEntry entry = sourceChanges.getEntry();

						// Handle the local replication
						context.dataProcessor.put(entry);

						// A failed entry stops the replication before any further commit
						if (context.shouldStop()) {
							return true;
						}

						// Commit if there are too many elements to handle
						if ((commitThreshold > 0) && (context.processed != 0) && ((context.processed % commitThreshold) == 0)) {
							if (isTrace()) {
								Platform.log("Committing intermediate replication changes, processed={0},date={1}", context.processed, context.lastRepDate);
							}
							// Only in multi threading mode
							if (context.dataProcessor instanceof MultithreadDataProcessor) {
								// Worker targets are clones with their own transactions, so each
								// must be told to commit its pending changes.
								context.dataProcessor.sendNotification(NOTIFICATION_COMMITINTERMEDIATE);
							}

							// We commited - store the replication date
							String sourceId = this.source.getSourceId();
							String profileName = getOptions().getProfileName();
							// The date is stored before commitIntermediate so it is flushed
							// together with the data it covers.
							this.target.setReplicationDate(sourceId, profileName, context.lastRepDate);

							// And flush to the backing store
							this.target.commitIntermediate();

							// Update the replication result
							context.results.setReplicationDate(context.lastRepDate);
						}

						// Update progress notifier
						if (progress != null) {
							if (progress.updateTask(context.processed, null)) {
								// Cancelled - abort processing, do not change the replication date
								return true;
							}
						}
					}

					// Process all changes pending in the sync workers
					if (context.dataProcessor instanceof MultithreadDataProcessor) {
						// Sent before reading the final date so all worker changes are committed
						// first.
						context.dataProcessor.sendNotification(NOTIFICATION_COMMIT);
					}

					// Once everything has been replicated, register the new replication date
					// Only if some entries were handled
					context.lastRepDate = sourceChanges.getSourceReplicationDate();
					// A date is only recorded when at least one entry was processed and the source
					// gave a positive date.
					if ((context.lastRepDate > 0) && (context.processed > 0)) {
						String sourceId = this.source.getSourceId();
						String profileName = getOptions().getProfileName();
						this.target.setReplicationDate(sourceId, profileName, context.lastRepDate);

						// Update the replication result
						context.results.setReplicationDate(context.lastRepDate);
					}

					if ((context.profile != null) && context.profile.isPurgeOldDocuments()) {
						// Purge data of purge old data was set, using the start time
						long before = Math.max(0, context.profile.getStartTime());
						long deleteInterval = context.profile.getStartInterval();
						if (deleteInterval > 0) {
							long ts = context.results.getReplicationDate() - deleteInterval;
							before = Math.max(before, ts);
						}
						if (before > 0) {
							this.target.eraseAllDocuments(context.profile.getSelectStores(), before);
						}
					}

				} finally {
					// Update progress notifier
					if (progress != null) {
						progress.endTask(context.processed, null);
					}
				}
			} finally {
				// Closing the processor closes each handler, and so its cursor and cloned target.
				context.closeDataProcessor();
			}

		} finally {
			StreamUtil.close(sourceChanges);
		}

		return false;
	}

	/**
	 * Override method for replication begin.
	 *
	 * @param context The current replication context
	 * @throws JsonException In case of data error
	 */
	protected void beforeReplication(ReplicatorContext context) throws JsonException {
		// By default this is a noop
	}

	/**
	 * Override method for replication end.
	 *
	 * @param context The current replication context
	 * @throws JsonException In case of data error
	 */
	protected void afterReplication(ReplicatorContext context) throws JsonException {
		// By default this is a noop
	}

	/**
	 * This class handles synchronization of one entry and keep track of context information.
	 */
	private class ReplicatorHandler implements DataProcessor.Handler {
		ReplicatorContext _context;
		ReplicationTarget _target;
		ReplicationTargetChangeCursor _cursor;

		ReplicatorHandler(ReplicatorContext context, ReplicationTarget target) throws JsonException {
			this._context = context;
			this._target = target;
			this._cursor = target.createChangeCursor(getOptions());
		}

		public ReplicatorContext getContext() {
			return this._context;
		}

		public ReplicationSource getSource() {
			return ReplicationEngineLocal.this.source;
		}

		public ReplicationTarget getTarget() {
			return this._target;
		}

		public ReplicationTargetChangeCursor getCursor() {
			return this._cursor;
		}

		@Override
		public void close() {
			StreamUtil.close(this._cursor);
			if (this._target != ReplicationEngineLocal.this.target) {
				StreamUtil.close(this._target);
			}
		}

		@Override
		public void process(Object task) {
			try {
				if (task instanceof DocumentChangeEntry) {
					handle((DocumentChangeEntry) task);
				} else if (task == NOTIFICATION_COMMIT) {
					getTarget().commitTransaction();
				} else if (task == NOTIFICATION_COMMITINTERMEDIATE) {
					getTarget().commitIntermediate();
				}
			} catch (Exception ex) {
				// Cancellation is rethrown so it stops processing; any other error is logged and
				// kept in the context, which makes shouldStop return true.
				if (ex instanceof CancelProcessingException) {
					throw new RuntimeException(ex);
				}
				Platform.log(ex);
				getContext().exception = ex;
			}
		}

		protected void handle(DocumentChangeEntry entry) throws JsonException {
			if (entry instanceof DocumentDataChangeEntry) {
				DocumentDataChangeEntry dataEntry = (DocumentDataChangeEntry) entry;
				handle(dataEntry);
				// The context is shared by all workers, so the counters and date are updated under
				// its lock.
				synchronized (getContext()) {
					getContext().lastRepDate = Math.max(getContext().lastRepDate, dataEntry.syncDate);
					getContext().processed++;
				}
			} else if (entry instanceof DocumentUserChangeEntry) {
				DocumentUserChangeEntry userEntry = (DocumentUserChangeEntry) entry;
				handle(userEntry);

				synchronized (getContext()) {
					getContext().lastRepDate = Math.max(getContext().lastRepDate, userEntry.syncDate);
					getContext().processed++;
				}
			}
		}

		/**
		 * Handle each replication entry.
		 */
		protected void handle(DocumentDataChangeEntry sourceEntry) throws JsonException {
			String instId = sourceEntry.instId;
			String storeId = sourceEntry.storeId;
			String unid = sourceEntry.unid;

			// Grab the information about the corresponding entry in the target

			// As this can be heavily multithreaded, we can't sync on the document to use the cursor with is not thread safe.
			// We have to use a new target (initialized as one for each worker)
			DocumentDataChangeEntry targetEntry = getCursor().loadDocumentDataEntry(instId, storeId, unid);

			// Compare the 2 entries using the changes if there are some
			int op = compareData(sourceEntry, targetEntry);

			synchronized (getContext()) {
				getContext().results.setProcessed(getContext().results.getProcessed() + 1);
			}

			// Perform the necessary action
			doDataAction(sourceEntry, targetEntry, op);
		}

		/**
		 * Compare 2 entries.
		 *
		 * @param sourceEntry The source entry, from the source
		 * @param targetEntry The target entry, from the target
		 * @return Type of operation to perform locally
		 * @throws JsonException In case of data error
		 */
		protected int compareData(DocumentDataChangeEntry sourceEntry, DocumentDataChangeEntry targetEntry) throws JsonException {
			// If nothing was there in the target, just create the entry
			if (targetEntry == null) {
				// Operation codes: 0 noop, 1 create, 2 delete, 3 update, 4 conflict, 5 erase.
				if (sourceEntry.deleted) {
					return 2; // delete
				} else if (sourceEntry.unreachable) {
					// Nothing to do here - there is no document
					return 5; // erase
				} else {
					return 1; // create
				}
			}

			// The change strings are only compared when both sides have one; otherwise
			// modification dates decide.
			boolean supportChanges = (StringUtil.isNotEmpty(sourceEntry.changes) && StringUtil.isNotEmpty(targetEntry.changes));
			if (supportChanges) {
				return compareDataWithChanges(sourceEntry, targetEntry);
			} else {
				return compareDataWithoutChanges(sourceEntry, targetEntry);
			}
		}

		protected int compareDataWithChanges(DocumentDataChangeEntry sourceEntry, DocumentDataChangeEntry targetEntry) throws JsonException {
			// Both entries have a change string that enables a sparse comparison
			String sourceEntryChanges = sourceEntry.changes;
			String targetEntryChanges = targetEntry.changes;

			// Clean up the change strings to have all changes
			String[] adjustedChanges = _Utils.adjustChangesString(sourceEntryChanges, targetEntryChanges);
			// A null result from adjustChangesString means the strings are compared unchanged.
			if (adjustedChanges != null) {
				sourceEntryChanges = adjustedChanges[0];
				targetEntryChanges = adjustedChanges[1];
			}

			// Test if they are identical
			if (sourceEntryChanges.equals(targetEntryChanges)) {
				if ((sourceEntry.updateId == targetEntry.updateId) && (sourceEntry.lastModificationDate == targetEntry.lastModificationDate)) {
					// Nothing to do really
					return 0; // noop
				} else {
					// Identical changes but different update ID or update date: conflict
					return 4; // conflict
				}
			} else if (sourceEntryChanges.startsWith(targetEntryChanges)) {
				// To be able to change the source entry, the target chain of changes should
				// be contained in the source.
				if (sourceEntry.deleted) {
					// Whatever happens on the target side, deleting keeps the very same result
					return 2; // delete
				} else if (sourceEntry.unreachable) {
					// The source is unreachable - erase it from the target
					return 5; // erase
				} else {
					// Update the target entry
					return 3; // update
				}
			} else if (targetEntryChanges.startsWith(sourceEntryChanges)) {
				// The source can't be used for the target
				// However, the source is contained into the target: there can't be any change
				return 0; // noop
			} else {
				// Same position in the logs, but those are not identical
				// this is then a conflict to be adjudicated in some way
				return 4; // conflict
			}
		}

		protected int compareDataWithoutChanges(DocumentDataChangeEntry sourceEntry, DocumentDataChangeEntry targetEntry) throws JsonException {
			// Without changes, we have to rely on the last modification date
			if (sourceEntry.lastModificationDate == targetEntry.lastModificationDate) {
				// If the last modification date is the same, lookup the update ID
				if (sourceEntry.updateId == targetEntry.updateId) {
					return 0; // noop
				} else {
					// Modified date is the same, but update ID are not identical
					return 4; // conflict
				}
			} else if (sourceEntry.lastModificationDate >= targetEntry.lastModificationDate) {
				if (sourceEntry.deleted) {
					return 2; // delete
				} else if (sourceEntry.unreachable) {
					return 5; // erase
				} else {
					return 3; // update
				}
			} else {
				return 0; // noop
			}
		}

		/**
		 * Perform the necessary action on this entry, based on results from compareData().
		 */
		protected void doDataAction(DocumentDataChangeEntry sourceEntry, DocumentDataChangeEntry targetEntry, int op) throws JsonException {
			// Unknown operation codes are ignored silently.
			switch (op) {
			case 0: // noop
				doDataNoop(sourceEntry, targetEntry);
				break;

			case 1: // create
				doDataCreate(sourceEntry, targetEntry, false);
				break;

			case 3: // update
				doDataUpdate(sourceEntry, targetEntry, false);
				break;

			case 2: // delete
				doDataDelete(sourceEntry, targetEntry, false);
				break;

			case 5: // erase
				doDataErase(sourceEntry, targetEntry, false);
				break;

			case 4: // conflict
				doDataConflict(sourceEntry, targetEntry);
				break;
			}
		}

		/**
		 * Nothing to do in this entry.
		 */
		protected void doDataNoop(DocumentDataChangeEntry sourceEntry, DocumentDataChangeEntry targetEntry) throws JsonException {
			if (isTrace()) {
				trace("Replication Action: Noop, inst={0}, store={1}, unid={2}, syncdate={3}", sourceEntry.instId, sourceEntry.storeId, sourceEntry.unid, DateTimeISO8601.formatISO8601(sourceEntry.syncDate));
			}
			synchronized (getContext()) {
				getContext().results.setNoop(getContext().results.getNoop() + 1);
			}
		}

		/**
		 * Create this document in the target.
		 */
		protected void doDataCreate(DocumentDataChangeEntry sourceEntry, DocumentDataChangeEntry targetEntry, boolean conflict) throws JsonException {
			ReplicationSourceDocument sourceDocument = getSource().loadDocument(sourceEntry);
			try {

				ReplicationTargetDocument targetDocument = getTarget().newDocument(sourceDocument, sourceEntry);
				try {
					doDataCreate(sourceEntry, targetEntry, sourceDocument, targetDocument, conflict);
				} finally {
					StreamUtil.close(targetDocument);
				}

			} finally {
				StreamUtil.close(sourceDocument);
			}
		}

		protected void doDataCreate(DocumentDataChangeEntry sourceEntry, DocumentDataChangeEntry targetEntry, ReplicationSourceDocument sourceDocument, ReplicationTargetDocument targetDocument, boolean conflict)
				throws JsonException {
			if (isTrace()) {
				trace("Replication Action: Created, inst={0}, store={1}, unid={2}, syncdate={3}", sourceDocument.getInstId(), sourceDocument.getStoreId(), sourceDocument.getUnid(), DateTimeISO8601.formatISO8601(sourceEntry.syncDate));
			}

			ReplicationEvents events = ReplicationEngineLocal.this.target.findEventHandler(sourceEntry.getStoreId());

			// Check if the event handler agrees on the document replication
			if (events != null) {
				if (!events.queryCreateDocument(sourceEntry, sourceDocument, targetDocument, conflict)) {
					// A veto from the event handler skips the document without counting it
					// anywhere.
					return;
				}
			}

			try {
				targetDocument.setJson(sourceDocument);

				// Sync attachments
				Attachment[] att = sourceDocument.getAttachments();
				try {
					if (att != null && att.length > 0) {
						for (int i = 0; i < att.length; i++) {
							Attachment attachment = att[i];
							// Attachments keep the source sequence id so later updates can compare
							// versions by it.
							getTarget().newDocumentAttachment(targetDocument, attachment.getName(), new AttachmentContent(attachment), new _AttachmentData(attachment.getSeqId()));
						}
					}

					// Save the target document
					String changes = getTargetChanges(sourceEntry, targetEntry);
					getTarget().saveDocument(targetDocument, new _DocumentData(sourceDocument.getReplicaId(), sourceDocument.getSeqId(), sourceDocument.getUpdateId(), sourceDocument.getCreationDate(), sourceDocument.getCreationUser(), sourceDocument.getLastModificationDate(), sourceDocument.getLastModificationUser(), changes));
					
					synchronized (getContext()) {
						getContext().results.setCreated(getContext().results.getCreated() + 1);
					}

					// Nofity that we are done
					if (events != null) {
						events.postCreateDocument(sourceEntry, sourceDocument, targetDocument, conflict);
					}
				} finally {
					StreamUtil.close(att);
				}
			} catch (JsonException e) {
				// A SkipDocumentException cause means the document cannot be converted; it is
				// logged and skipped instead of failing the replication.
				if (e.getCause() instanceof SkipDocumentException) {
					Platform.log("Skipping unconvertible document {0}", sourceDocument);
					return;
				}
				throw e;
			}
		}

		/**
		 * Get the changes to be set in the target document.
		 * <p>
		 * The changes can either come from the source directly, or rebuilt (as for local replication).
		 * </p>
		 */
		private String getTargetChanges(DocumentDataChangeEntry sourceEntry, DocumentDataChangeEntry targetEntry) throws JsonException {
			// A source change string is reused as is; otherwise a new change is appended to the
			// target's chain, or to an empty one when there is no target entry.
			if (StringUtil.isNotEmpty(sourceEntry.changes)) {
				return sourceEntry.changes;
			}
			String changes = "";
			if (targetEntry != null) {
				changes = targetEntry.changes;
			}
			return _Utils.newChange(changes);
		}

		/**
		 * Delete this document in the target.
		 */
		protected void doDataDelete(DocumentDataChangeEntry sourceEntry, DocumentDataChangeEntry targetEntry, boolean conflict) throws JsonException {
			if (isTrace()) {
				trace("Replication Action: Deleted, inst={0}, store={1}, unid={2}, syncdate={3}", sourceEntry.instId, sourceEntry.storeId, sourceEntry.unid, DateTimeISO8601.formatISO8601(sourceEntry.syncDate));
			}

			ReplicationEvents events = ReplicationEngineLocal.this.target.findEventHandler(sourceEntry.getStoreId());

			// Check if the event handler agrees on the document replication
			if (events != null) {
				if (!events.queryDeleteDocument(sourceEntry, conflict)) {
					return;
				}
			}

			// Make sure to generate the right changes
			String changes = getTargetChanges(sourceEntry, targetEntry);
			// Make sure to use the change date to create the new document
			_DocumentData data = new _DocumentData(
					sourceEntry.replicaId, sourceEntry.seqId, sourceEntry.updateId,
					sourceEntry.lastModificationDate, "",
					sourceEntry.lastModificationDate, "",
					changes
			);

			// Delete the document
			getTarget().deleteDocument(sourceEntry.instId, sourceEntry.storeId, sourceEntry.unid, data);
			synchronized (getContext()) {
				getContext().results.setDeleted(getContext().results.getDeleted() + 1);
			}

			// Notify that we did the deletion
			if (events != null) {
				events.postDeleteDocument(sourceEntry, conflict);
			}
		}

		/**
		 * Erase this document in the target.
		 */
		protected void doDataErase(DocumentDataChangeEntry sourceEntry, DocumentDataChangeEntry targetEntry, boolean conflict) throws JsonException {
			if (isTrace()) {
				trace("Replication Action: Erased, inst={0}, store={1}, unid={2}, syncdate={3}", sourceEntry.instId, sourceEntry.storeId, sourceEntry.unid, DateTimeISO8601.formatISO8601(sourceEntry.syncDate));
			}

			ReplicationEvents events = ReplicationEngineLocal.this.target.findEventHandler(sourceEntry.getStoreId());

			// Check if the event handler agrees on the document replication
			if (events != null) {
				if (!events.queryEraseDocument(sourceEntry, conflict)) {
					return;
				}
			}

			// Delete the document
			getTarget().eraseDocument(sourceEntry.instId, sourceEntry.storeId, sourceEntry.unid);
			synchronized (getContext()) {
				getContext().results.setUnreachable(getContext().results.getUnreachable() + 1);
			}

			// Notify that we performed the erasing
			if (events != null) {
				events.postEraseDocument(sourceEntry, conflict);
			}
		}

		/**
		 * Update this document in the target.
		 */
		protected void doDataUpdate(DocumentDataChangeEntry sourceEntry, DocumentDataChangeEntry targetEntry, boolean conflict) throws JsonException {
			ReplicationSourceDocument sourceDocument = getSource().loadDocument(sourceEntry);
			try {
				ReplicationTargetDocument targetDocument = getTarget().loadDocument(sourceDocument, sourceEntry);
				try {
					doDataUpdate(sourceEntry, targetEntry, sourceDocument, targetDocument, conflict);
				} finally {
					StreamUtil.close(targetDocument);
				}
			} catch (JsonDBException e) {
				// When the target document is missing despite a target entry, the update falls
				// back to a create.
				if (e.getType() == JsonDBException.Type.DocumentDoesNotExist) {
					Logger log = getLogger();
					if ((log != null) && (log.isWarnEnabled())) {
						log.warn("Encountered DocumentDoesNotExist for {0} to {1} - attempting create", sourceEntry, targetEntry);
					}
					doDataCreate(sourceEntry, targetEntry, conflict);
				} else {
					throw e;
				}
			} finally {
				StreamUtil.close(sourceDocument);
			}
		}

		/**
		 * Update this document in the target.
		 */
		protected void doDataUpdate(DocumentDataChangeEntry sourceEntry, DocumentDataChangeEntry targetEntry, ReplicationSourceDocument sourceDocument, ReplicationTargetDocument targetDocument, boolean conflict)
				throws JsonException {
			// A target entry that holds a deletion has no document: the source version is created,
			// as for a document the target never had
			if (targetDocument == null) {
				doDataCreate(sourceEntry, targetEntry, conflict);
				return;
			}
			if (isTrace()) {
				trace("Replication Action: Updated, inst={0}, store={1}, unid={2}, syncdate={3}", sourceDocument.getInstId(), sourceDocument.getStoreId(), sourceDocument.getUnid(), DateTimeISO8601.formatISO8601(sourceEntry.syncDate));
			}

			// The handler is looked up by the target entry's store, unlike create which uses the
			// source entry's store.
			ReplicationEvents events = ReplicationEngineLocal.this.target.findEventHandler(targetEntry.getStoreId());

			// Check if the event handler agrees on the document replication
			if (events != null) {
				if (!events.queryUpdateDocument(sourceEntry, targetEntry, sourceDocument, targetDocument, conflict)) {
					return;
				}
			}

			try {
				targetDocument.setJson(sourceDocument);

				// Sync attachments
				Attachment[] sourceAtt = sourceDocument.getAttachments(); // returns null if none
				if (sourceAtt == null)
					sourceAtt = new Attachment[0];

				Attachment[] targetAtt = targetDocument.getAttachments(); // returns null if none
				if (targetAtt == null)
					targetAtt = new Attachment[0];

				try {
					// Sync attachments in the document
					if ((sourceAtt.length > 0) || (targetAtt.length > 0)) {
						// First check the target attachments
						for (int i = 0; i < targetAtt.length; i++) {
							Attachment ta = targetAtt[i];
							Attachment sa = contains(sourceAtt, ta);
							if (sa == null) {
								// Remove the target - doesn't exist in the source
								getTarget().deleteDocumentAttachment(ta);
							} else {
								if (sa.getSeqId() != ta.getSeqId()) {
									// Different version of files
									getTarget().updateDocumentAttachment(ta, new AttachmentContent(sa), new _AttachmentData(sa.getSeqId()));
								} else if (conflict) {
									// On conflict, force the update of the attachment
									getTarget().updateDocumentAttachment(ta, new AttachmentContent(sa), new _AttachmentData(sa.getSeqId()));
								}
							}
						}

						// Then check the source ones
						for (int i = 0; i < sourceAtt.length; i++) {
							Attachment sa = sourceAtt[i];
							Attachment ta = contains(targetAtt, sa);
							if (ta == null) {
								// Doesn't exists in the target - create the attachment
								getTarget().newDocumentAttachment(targetDocument, sa.getName(), new AttachmentContent(sa), new _AttachmentData(sa.getSeqId()));
							}
						}
					}

					// Save the target document
					String changes = getTargetChanges(sourceEntry, targetEntry);
					getTarget().saveDocument(targetDocument, new _DocumentData(sourceDocument.getReplicaId(), sourceDocument.getSeqId(), sourceDocument.getUpdateId(), sourceDocument.getCreationDate(),
							sourceDocument.getCreationUser(), sourceDocument.getLastModificationDate(), sourceDocument.getLastModificationUser(), changes));
					synchronized (getContext()) {
						getContext().results.setUpdated(getContext().results.getUpdated() + 1);
					}

					// Nofity for the event handler that we are done
					if (events != null) {
						events.postUpdateDocument(sourceEntry, targetEntry, sourceDocument, targetDocument, conflict);
					}
				} finally {
					StreamUtil.close(sourceAtt);
					StreamUtil.close(targetAtt);
				}
			} catch (JsonException e) {
				if (e.getCause() instanceof SkipDocumentException) {
					Platform.log("Skipping unconvertible document {0}", sourceDocument);
					return;
				}
				throw e;
			}
		}

		private Attachment contains(Attachment[] att, Attachment attachment) throws JsonException {
			for (int i = 0; i < att.length; i++) {
				if (StringUtil.equals(att[i].getName(), attachment.getName())) {
					return att[i];
				}
			}
			return null;
		}

		/**
		 * Handle conflicts in this entry.
		 */
		protected void doDataConflict(DocumentDataChangeEntry sourceEntry, DocumentDataChangeEntry targetEntry) throws JsonException {
			if (isTrace()) {
				trace("Replication Action: Conflict, inst={0}, store={1}, unid={2}, syncdate={3}", sourceEntry.getInstanceId(), sourceEntry.getStoreId(), sourceEntry.getUnid(), DateTimeISO8601.formatISO8601(sourceEntry.syncDate));
			}

			synchronized (getContext()) {
				getContext().results.setConflicts(getContext().results.getConflicts() + 1);
			}

			// Deleted documents are not loaded, so handlers may receive a null document; the update
			// path then creates the target document.
			ReplicationSourceDocument sourceDocument = (!sourceEntry.deleted ? getSource().loadDocument(sourceEntry) : null);
			try {
				ReplicationTargetDocument targetDocument = (!targetEntry.deleted ? (getTarget().loadDocument(sourceDocument, targetEntry)) : null);
				try {
					// The conflicts resolution is passed back to the store event handler
					ReplicationEvents events = ReplicationEngineLocal.this.target.findEventHandler(sourceEntry.getStoreId());
					if (events != null) {
						// if the event handler is present, just use it
						switch (events.conflictAction(sourceEntry, sourceDocument, targetEntry, targetDocument)) {
						case SOURCE:
							if (sourceEntry.deleted)
								doDataDelete(sourceEntry, targetEntry, true);
							else
								doDataUpdate(sourceEntry, targetEntry, sourceDocument, targetDocument, true); // mark as conflict
							return;

						case TARGET:
							doDataNoop(sourceEntry, targetEntry);
							return;

						case CUSTOM:
							// Custom handling is done under the context lock so the handler can
							// change the shared results.
							synchronized (getContext()) {
								events.handleConflict(getContext().results, sourceEntry, sourceDocument, targetEntry, targetDocument);
							}
							return;
						}
					}

					// No decision from an event handler, use the seq id, modtime, updateid algorithm
					int srcSeq = sourceEntry.seqId;
					int tgtSeq = targetEntry.seqId;

					boolean update = false;
					if (srcSeq > tgtSeq) {
						update = true;
					} else if (srcSeq == tgtSeq) {
						long srcModdate = sourceEntry.lastModificationDate;
						long tgtModdate = targetEntry.lastModificationDate;
						if (srcModdate > tgtModdate) {
							update = true;
						} else if (srcModdate == tgtModdate) {
							int srcUpdateId = sourceEntry.updateId;
							int tgtUpdateId = targetEntry.updateId;
							if (srcUpdateId > tgtUpdateId) {
								update = true;
							}
						}
					}

					if (update) {
						if (sourceEntry.deleted) {
							doDataDelete(sourceEntry, targetEntry, true); // with conflict
						} else {
							doDataUpdate(sourceEntry, targetEntry, sourceDocument, targetDocument, true); // with conflict
						}
					} else {
						// Target is at least as recent as the source
						doDataNoop(sourceEntry, targetEntry);
					}
				} finally {
					StreamUtil.close(targetDocument);
				}
			} finally {
				StreamUtil.close(sourceDocument);
			}
		}

		/**
		 * Handle each replication entry.
		 */
		protected void handle(DocumentUserChangeEntry sourceEntry) throws JsonException {
			String instId = sourceEntry.instId;
			String storeId = sourceEntry.storeId;
			String unid = sourceEntry.unid;
			String userName = sourceEntry.userName;

			// Grab the information about the corresponding entry in the target

			// As this can be heavily multithreaded, we can't sync on the document to use the cursor with is not thread safe.
			// We have to use a new target (initialized as one for each worker)
			DocumentUserChangeEntry targetEntry = getCursor().loadDocumentUserEntry(instId, storeId, unid, userName);

			// Compare the 2 entries using the changes if there are some
			int op = compare(sourceEntry, targetEntry);

			synchronized (getContext()) {
				getContext().results.setUserProcessed(getContext().results.getUserProcessed() + 1);
			}

			// Perform the necessary action
			doUserAction(sourceEntry, targetEntry, op);
		}

		protected int compare(DocumentUserChangeEntry sourceEntry, DocumentUserChangeEntry targetEntry) {
			// Each timestamp must be at least as recent on the target for a noop; a missing target
			// always updates.
			if (targetEntry != null && targetEntry.readTS >= sourceEntry.readTS && targetEntry.rateTS >= sourceEntry.rateTS
					&& targetEntry.sharedTS >= sourceEntry.sharedTS) {
				return 0; // noop
			} else {
				return 3; // update
			}
		}

		/**
		 * Perform the necessary action on this entry, based on results from compare().
		 */
		protected void doUserAction(DocumentUserChangeEntry sourceEntry, DocumentUserChangeEntry targetEntry, int op) throws JsonException {
			switch (op) {
			case 0: // noop
				doDataNoop(sourceEntry, targetEntry);
				break;

			case 3: // update
				doDataUpdate(sourceEntry, targetEntry, false);
				break;

			default:
				break;
			}
		}

		/**
		 * Nothing to do in this entry.
		 */
		protected void doDataNoop(DocumentUserChangeEntry sourceEntry, DocumentUserChangeEntry targetEntry) throws JsonException {
			if (isTrace()) {
				trace("Replication Action: User Noop, inst={0}, store={1}, unid={2}, syncdate={3}", sourceEntry.instId, sourceEntry.storeId, sourceEntry.unid, DateTimeISO8601.formatISO8601(sourceEntry.syncDate));
			}
			synchronized (getContext()) {
				getContext().results.setUserNoop(getContext().results.getUserNoop() + 1);
			}
		}

		/**
		 * Update this document in the target.
		 */
		protected void doDataUpdate(DocumentUserChangeEntry sourceEntry, DocumentUserChangeEntry targetEntry, boolean conflict) throws JsonException {
			if (isTrace()) {
				trace("Replication Action: User Updated, inst={0}, store={1}, unid={2}, syncdate={3}", sourceEntry.instId, sourceEntry.storeId, sourceEntry.unid, DateTimeISO8601
						.formatISO8601(sourceEntry.syncDate));
			}

			// Each of read, rate and shared is taken from whichever side has the newer timestamp,
			// so a merge never loses a newer value.
			DocumentUserChangeEntry readEntry = (targetEntry != null && sourceEntry.readTS < targetEntry.readTS ? targetEntry : sourceEntry);
			DocumentUserChangeEntry rateEntry = (targetEntry != null && sourceEntry.rateTS < targetEntry.rateTS ? targetEntry : sourceEntry);
			DocumentUserChangeEntry sharedEntry = (targetEntry != null && sourceEntry.sharedTS < targetEntry.sharedTS ? targetEntry : sourceEntry);

			// Sync and modification dates take the larger of both sides, 0 standing in for a
			// missing target.
			DocumentUserChangeEntry entry = new DocumentUserChangeEntry(sourceEntry.instId, sourceEntry.storeId, sourceEntry.unid, sourceEntry.replicaId, Math.max(sourceEntry.syncDate, targetEntry != null ? targetEntry.syncDate : 0), // get most recent syncDate
					Math.max(sourceEntry.mdate, targetEntry != null ? targetEntry.mdate : 0), // get most recent modification date
					sourceEntry.userName, readEntry.readTS, readEntry.read, rateEntry.rateTS, rateEntry.rate, sharedEntry.sharedTS, sharedEntry.shared);

			// Update the document
			getTarget().updateUserData(entry);
			synchronized (getContext()) {
				getContext().results.setUserUpdated(getContext().results.getUserUpdated() + 1);
			}
		}
	}
}
